package io.torvoza.app

import io.torvoza.app.data.db.WordSearchMatch
import kotlinx.coroutines.flow.FlowCollector

private class WordSearchMapCollector(
    private val collector: FlowCollector<WordSearchUiState>,
    private val query: String,
) : FlowCollector<List<WordSearchMatch>> {
    /**
     * Each upstream list, even an empty one, becomes a new state with the same query.
     */
    override suspend fun emit(value: List<WordSearchMatch>) {
        collector.emit(WordSearchUiState(query = query, matches = value))
    }
}
