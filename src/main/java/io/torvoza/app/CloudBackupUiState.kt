/*
 * Holds one immutable snapshot of the cloud backup screen: loading flag, account, backup list,
 * auto-backup flag, and optional message or error.
 */
package io.torvoza.app

import io.torvoza.app.data.cloud.CloudAccount
import io.torvoza.app.data.cloud.CloudBackupItem

data class CloudBackupUiState(
    val loading: Boolean = false,
    val username: String? = null,
    val account: CloudAccount? = null,
    val backups: List<CloudBackupItem> = emptyList(),
    val autoBackupEnabled: Boolean = true,
    val message: String? = null,
    val error: String? = null,
) {
    /**
     * Depends only on username, so it is true even while account is still null.
     */
    val signedIn get() = username != null
}
