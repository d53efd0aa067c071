package io.torvoza.app.ui

import io.torvoza.app.TorvoZaViewModel

/**
 * Click handler that forwards each call to the view model's crash dismissal.
 */
private class DismissPreviousCrashAction(
    private val viewModel: TorvoZaViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.dismissPreviousCrash()
}
