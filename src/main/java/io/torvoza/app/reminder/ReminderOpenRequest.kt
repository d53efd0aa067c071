/*
 * Holds a reminder tap's delivery token and optional wordbook ID awaiting handling.
 */
package io.torvoza.app.reminder

data class ReminderOpenRequest(val token: String, val wordbookId: String?)
