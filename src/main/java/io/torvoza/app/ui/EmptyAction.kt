/*
 * A shared, stateless no-argument callback that does nothing when invoked.
 */
package io.torvoza.app.ui

internal object EmptyAction : () -> Unit {
    override fun invoke() = Unit
}
