/*
 * A shared, stateless no-argument callback that does nothing when invoked.
 */
package io.torvoza.app.ui

internal object EmptyMenuAction : () -> Unit {
    override fun invoke() = Unit
}
