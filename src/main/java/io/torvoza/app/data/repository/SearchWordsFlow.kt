/*
 * Wraps a flow of word-search match lists so that every collector receives each list through
 * SearchWordsCollector, which filters by the term and caps the size.
 */
package io.torvoza.app.data.repository

import io.torvoza.app.data.db.WordSearchMatch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SearchWordsFlow(
    private val flow: Flow<List<WordSearchMatch>>,
    private val term: String,
) : Flow<List<WordSearchMatch>> {
    override suspend fun collect(collector: FlowCollector<List<WordSearchMatch>>) {
        flow.collect(SearchWordsCollector(collector, term))
    }
}
