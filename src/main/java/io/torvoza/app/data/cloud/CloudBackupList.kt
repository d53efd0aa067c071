/*
 * Bundles a CloudAccount with a read-only list of backup items, possibly empty.
 */
package io.torvoza.app.data.cloud

data class CloudBackupList(
    val account: CloudAccount,
    val backups: List<CloudBackupItem>,
)
