/*
 * A key function that ignores its item and always returns null.
 */
package io.torvoza.app.ui

internal object NullItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
