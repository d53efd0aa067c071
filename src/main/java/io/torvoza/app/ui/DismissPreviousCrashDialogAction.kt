package io.torvoza.app.ui

import io.torvoza.app.TorvoZaViewModel

/**
 * Does the same as DismissPreviousCrashAction, calling dismissPreviousCrash on each invoke.
 */
private class DismissPreviousCrashDialogAction(
    private val viewModel: TorvoZaViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.dismissPreviousCrash()
}
