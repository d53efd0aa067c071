/*
 * Describes one backup by id, timestamp, size, sha256 text, versions and device.
 */
package io.torvoza.app.data.cloud

data class CloudBackupItem(
    val id: String,
    val createdAt: Long,
    val sizeBytes: Long,
    val sha256: String,
    val schemaVersion: Int,
    val appVersion: String,
    val deviceName: String,
)
