/*
 * Exposes the view model's cloud backup refresh as a no-argument callback.
 */
package io.torvoza.app.ui

import io.torvoza.app.TorvoZaViewModel

internal class CloudBackupRefresh(
    private val viewModel: TorvoZaViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshCloudBackups()
    }
}
