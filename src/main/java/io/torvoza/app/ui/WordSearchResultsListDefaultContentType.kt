/*
 * A function object that ignores its argument and returns null for every item.
 */
package io.torvoza.app.ui

object WordSearchResultsListDefaultContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
