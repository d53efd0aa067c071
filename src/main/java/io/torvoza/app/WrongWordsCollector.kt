package io.torvoza.app

import io.torvoza.app.data.db.WordWithWrong
import kotlinx.coroutines.flow.FlowCollector

private class WrongWordsCollector(
    private val viewModel: TorvoZaViewModel
) : FlowCollector<List<WordWithWrong>> {
    override suspend fun emit(
        value: List<WordWithWrong>
    ) {
        // Each emission replaces the whole list; nothing is merged or appended.
        viewModel._wrongWords.value = value
    }
}
