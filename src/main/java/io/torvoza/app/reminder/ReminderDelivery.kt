/*
 * Handles a reminder broadcast. It reads the current settings and, when reminders are enabled,
 * posts the daily notification with the due and wrong-word counts. It then either schedules the
 * next reminder or, if posting was refused, turns the reminder setting off and cancels scheduling.
 * The broadcast's pending result is finished on every path.
 */
package io.torvoza.app.reminder

import android.content.BroadcastReceiver
import android.content.Context
import io.torvoza.app.TorvoZaApplication
import io.torvoza.app.diagnostics.DiagnosticLogStore
import kotlinx.coroutines.flow.first

suspend fun deliverReminder(context: Context, pendingResult: BroadcastReceiver.PendingResult) {
    try {
        val repository = (context.applicationContext as TorvoZaApplication).container.repository
        val settings = repository.settingsFlow.first()
        // Returning here still runs the finally block, so the broadcast is finished.
        if (!settings.reminderEnabled) {
            DiagnosticLogStore.record("REMINDER_RECEIVE_SKIPPED", "disabled")
            return
        }
        val counts = repository.reminderCounts(settings.wordbookId)
        val showed = ReminderNotifications.show(
            context = context,
            counts = counts,
            wordbookId = settings.wordbookId
        )
        DiagnosticLogStore.record(
            if (showed) "REMINDER_RECEIVE" else "REMINDER_RECEIVE_SKIPPED",
            if (showed) "delivered" else ReminderNotifications.availability(context).name
        )
        // If the stored time cannot be parsed, nothing is rescheduled.
        if (showed) parseReminderClockTime(settings.reminderTime)
            ?.let { ReminderScheduler.schedule(context, it.hour, it.minute) }
        else { repository.setReminder(false, settings.reminderTime); ReminderScheduler.cancel(context) }
    } finally { pendingResult.finish() }
}
