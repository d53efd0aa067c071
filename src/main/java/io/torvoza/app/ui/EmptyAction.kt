package io.torvoza.app.ui

/**
 * Shared no-op handler. As an object, every use is the same instance.
 */
private object EmptyAction : () -> Unit {
    override fun invoke() = Unit
}
