/*
 * Holds an upload's created flag, its backup item and a nullable account.
 */
package io.torvoza.app.data.cloud

data class CloudUploadResult(
    val created: Boolean,
    val backup: CloudBackupItem,
    val account: CloudAccount?,
)
