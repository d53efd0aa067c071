package io.torvoza.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

private class WordSearchErrorHandler(
    private val model: TorvoZaViewModel,
    private val query: String,
) {
    suspend operator fun invoke(collector: FlowCollector<WordSearchUiState>, exception: Throwable) {
        // Cancellation is rethrown so the coroutine stops rather than being reported as failure.
        if (exception is CancellationException) throw exception
        model.fail(exception)
        // Falls back to the query with no matches.
        collector.emit(WordSearchUiState(query = query))
    }
}
