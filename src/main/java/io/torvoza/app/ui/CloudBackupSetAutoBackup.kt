/*
 * Forwards each Boolean it receives to the view model's cloud auto-backup setter.
 */
package io.torvoza.app.ui

import io.torvoza.app.TorvoZaViewModel

internal class CloudBackupSetAutoBackup(
    private val viewModel: TorvoZaViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setCloudAutoBackup(enabled)
    }
}
