/*
 * Exposes the view model's cloud backup upload as a no-argument callback.
 */
package io.torvoza.app.ui

import io.torvoza.app.TorvoZaViewModel

internal class CloudBackupUpload(
    private val viewModel: TorvoZaViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.uploadCloudBackup()
    }
}
