/*
 * Keeps one daily alarm for CloudBackupReceiver in step with the cloud settings: ensureScheduled
 * sets it when a session exists and auto-backup is on, and cancels it otherwise. Both paths build
 * the PendingIntent from the same request code, component and action, so the FLAG_NO_CREATE probe
 * finds an alarm that was set earlier.
 */
package io.torvoza.app.cloud

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import io.torvoza.app.TorvoZaApplication
import io.torvoza.app.diagnostics.DiagnosticLogStore

object CloudBackupScheduler {
    private const val REQUEST_CODE = 503

    fun ensureScheduled(context: Context) {
        val appContext = context.applicationContext as TorvoZaApplication
        if (appContext.container.cloudCredentials.session() == null || !appContext.container.cloudCredentials.autoBackupEnabled()) {
            cancel(context)
            return
        }
        // FLAG_NO_CREATE returns null instead of creating one, so a non-null result means a
        // matching PendingIntent already exists and the alarm is left as it is.
        val alreadyScheduled = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, CloudBackupReceiver::class.java).setAction("io.torvoza.app.CLOUD_BACKUP"),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        ) != null
        if (alreadyScheduled) return

        // The first run is one day from now, then roughly every 24 hours; the system may batch
        // inexact alarms, and RTC_WAKEUP wakes the device.
        context.getSystemService(AlarmManager::class.java).setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
            AlarmManager.INTERVAL_DAY,
            pendingIntent(context),
        )
        DiagnosticLogStore.record("CLOUD_BACKUP_SCHEDULED", "intervalHours=24")
    }

    fun cancel(context: Context) {
        val operation = pendingIntent(context)
        context.getSystemService(AlarmManager::class.java).cancel(operation)
        // Cancelled with the alarm, or ensureScheduled's FLAG_NO_CREATE check would still find it
        // and never set the alarm again.
        operation.cancel()
    }

    private fun pendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, CloudBackupReceiver::class.java).setAction("io.torvoza.app.CLOUD_BACKUP"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
