/*
 * Turns a per-wordbook key function into an index-based key lookup by reading items[index] first.
 */
package io.torvoza.app.ui

class WordbooksItemKey(
    private val key: Function1<io.torvoza.app.data.db.WordbookSummary, Any>,
    private val items: List<io.torvoza.app.data.db.WordbookSummary>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(items[index])
}
