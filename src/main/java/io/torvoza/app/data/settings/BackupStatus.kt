/*
 * Backup state read by BackupReminderPolicy, where a null lastSuccessfulBackupAt means no backup
 * yet.
 */
package io.torvoza.app.data.settings

data class BackupStatus(
    val firstSeenAt: Long = 0L,
    val lastSuccessfulBackupAt: Long? = null,
    val exportReminderDismissed: Boolean = false
)
