package io.torvoza.app

import io.torvoza.app.data.db.WordLearningFact
import kotlinx.coroutines.CoroutineScope

private class WrongFactsDeferred(
    private val model: TorvoZaViewModel,
) {
    /**
     * Reads recent wrong-answer facts from the repository, passing 120.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<WordLearningFact> = model.repository.recentWrongAnswerFacts(120)
}
