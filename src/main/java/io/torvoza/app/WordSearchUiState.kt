/*
 * Holds a search query string alongside its list of word search matches.
 */
package io.torvoza.app

import io.torvoza.app.data.db.WordSearchMatch

/**
 * Defaults give an empty query with no matches.
 */
data class WordSearchUiState(
    val query: String = "",
    val matches: List<WordSearchMatch> = emptyList(),
)
