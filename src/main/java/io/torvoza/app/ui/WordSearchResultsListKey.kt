/*
 * Gives the key for a list index by applying the key function to that match.
 */
package io.torvoza.app.ui

import io.torvoza.app.data.db.WordSearchMatch

class WordSearchResultsListKey(
    private val key: (WordSearchMatch) -> Any,
    private val items: List<WordSearchMatch>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
