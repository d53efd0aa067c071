package io.torvoza.app

import io.torvoza.app.data.db.WordSearchMatch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class WordSearchMappedFlow(
    private val upstream: Flow<List<WordSearchMatch>>,
    private val query: String,
) : Flow<WordSearchUiState> {
    /**
     * Nothing runs until collected; each collect re-collects upstream and wraps each list.
     */
    override suspend fun collect(collector: FlowCollector<WordSearchUiState>) {
        upstream.collect(WordSearchMapCollector(collector, query))
    }
}
