/*
 * Value holder for a username, quota, used bytes and backup count.
 */
package io.torvoza.app.data.cloud

data class CloudAccount(
    val username: String,
    val quotaBytes: Long,
    val usedBytes: Long,
    val backupCount: Int,
)
