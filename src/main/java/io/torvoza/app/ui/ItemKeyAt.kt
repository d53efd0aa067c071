/*
 * Turns an item-based key function into an index-based one over a fixed list.
 */
package io.torvoza.app.ui

internal class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
