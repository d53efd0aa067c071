/*
 * Passes each emitted list of word-search matches downstream after keeping only matches whose
 * normalized spelling or meaning contains the term, and it caps the list at
 * TorvoZaRepository.WORD_SEARCH_LIMIT plus one.
 */
package io.torvoza.app.data.repository

import io.torvoza.app.data.db.WordSearchMatch
import io.torvoza.app.data.db.normalizeWordSpelling
import kotlinx.coroutines.flow.FlowCollector

internal class SearchWordsCollector(
    private val collector: FlowCollector<List<WordSearchMatch>>,
    private val term: String,
) : FlowCollector<List<WordSearchMatch>> {
    override suspend fun emit(value: List<WordSearchMatch>) {
        collector.emit(value.filter { match ->
            normalizeWordSpelling(match.word.spelling).contains(term) ||
                normalizeWordSpelling(match.word.meaning).contains(term)
        }.take(TorvoZaRepository.WORD_SEARCH_LIMIT + 1))
    }
}
