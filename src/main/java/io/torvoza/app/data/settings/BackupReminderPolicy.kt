/*
 * Decides whether to show the export reminder and the overdue-backup hint from backup status and
 * usage.
 */
package io.torvoza.app.data.settings

import java.time.Duration

object BackupReminderPolicy {
    fun showExportReminder(status: BackupStatus, usage: BackupUsage): Boolean =
        !status.exportReminderDismissed &&
            status.lastSuccessfulBackupAt == null &&
            (usage.activeDays >= 7 || usage.studiedWords >= 300)

    /**
     * With no backup and firstSeenAt 31 days before now, the hint shows, while a zero baseline
     * never shows it.
     */
    fun showOverdueHint(status: BackupStatus, now: Long): Boolean {
        val baseline = status.lastSuccessfulBackupAt ?: status.firstSeenAt
        return baseline > 0L && now > baseline && (now - baseline) > Duration.ofDays(30).toMillis()
    }
}
