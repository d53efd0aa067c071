package io.torvoza.app

import io.torvoza.app.data.db.WordWithWrong
import kotlinx.coroutines.CoroutineScope

private class WrongWordsDeferred(
    private val model: TorvoZaViewModel,
) {
    /**
     * Returns all unresolved wrong words; no count is passed, unlike the facts query.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<WordWithWrong> = model.repository.allUnresolvedWrong()
}
