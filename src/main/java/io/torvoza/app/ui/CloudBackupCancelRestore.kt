/*
 * Adapts the view model's backup-restore cancellation into a plain no-argument callback.
 */
package io.torvoza.app.ui

import io.torvoza.app.TorvoZaViewModel

internal class CloudBackupCancelRestore(
    private val viewModel: TorvoZaViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelBackupRestore()
    }
}
