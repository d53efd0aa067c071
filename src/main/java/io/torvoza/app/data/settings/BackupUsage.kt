/*
 * Usage counts that BackupReminderPolicy compares against 7 active days or 300 studied words.
 */
package io.torvoza.app.data.settings

data class BackupUsage(
    val activeDays: Int = 0,
    val studiedWords: Int = 0
)
