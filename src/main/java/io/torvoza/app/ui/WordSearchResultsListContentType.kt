/*
 * Turns a per-match content-type function into an index lookup over a fixed match list.
 */
package io.torvoza.app.ui

import io.torvoza.app.data.db.WordSearchMatch

class WordSearchResultsListContentType(
    private val contentType: (WordSearchMatch) -> Any?,
    private val items: List<WordSearchMatch>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
