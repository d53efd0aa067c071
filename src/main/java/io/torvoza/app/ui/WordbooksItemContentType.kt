/*
 * Adapts a per-wordbook content type function to an index lookup by reading items[index] first.
 */
package io.torvoza.app.ui

class WordbooksItemContentType(
    private val contentType: Function1<io.torvoza.app.data.db.WordbookSummary, Any?>,
    private val items: List<io.torvoza.app.data.db.WordbookSummary>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
