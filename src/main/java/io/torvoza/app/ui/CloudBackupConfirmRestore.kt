/*
 * Adapts the view model's backup-restore confirmation into a plain no-argument callback.
 */
package io.torvoza.app.ui

import io.torvoza.app.TorvoZaViewModel

internal class CloudBackupConfirmRestore(
    private val viewModel: TorvoZaViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmBackupRestore()
    }
}
