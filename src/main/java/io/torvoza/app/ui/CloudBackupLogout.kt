/*
 * Exposes the view model's cloud logout as a no-argument callback.
 */
package io.torvoza.app.ui

import io.torvoza.app.TorvoZaViewModel

internal class CloudBackupLogout(
    private val viewModel: TorvoZaViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cloudLogout()
    }
}
