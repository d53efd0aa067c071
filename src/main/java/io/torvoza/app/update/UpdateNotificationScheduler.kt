/*
 * A daily alarm reaches UpdateCheckReceiver, which runs a check that is not forced through the
 * app's UpdateChecker and, only on Available, posts a notice and logs whether it went up.
 * ensureScheduled finds the alarm again by its PendingIntent, so the request code, receiver class
 * and action must stay the same.
 */
package io.torvoza.app.update

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import io.torvoza.app.BuildIdentity
import io.torvoza.app.R
import io.torvoza.app.TorvoZaApplication
import io.torvoza.app.diagnostics.DiagnosticLogStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** A daily background update check that posts a notification when a newer version is out. */
object UpdateNotificationScheduler {
    /**
     * The action of the alarm's broadcast intent; a changed value no longer matches an alarm that
     * is already set.
     */
    const val ACTION_CHECK = "io.torvoza.app.UPDATE_CHECK"
    private const val CHANNEL_ID = "torvoza-updates"
    /**
     * Both the broadcast and the activity PendingIntent use it; since they are of different kinds,
     * they do not match each other.
     */
    private const val REQUEST_CODE = 504
    private const val NOTIFICATION_ID = 2002

    fun ensureScheduled(context: Context) {
        // An alarm already set is left alone, so each start does not push the next check out.
        if (checkIntent(context, PendingIntent.FLAG_NO_CREATE) != null) return
        // RTC does not wake the device, and the first check comes about a day after scheduling,
        // then roughly daily. The !! holds because FLAG_UPDATE_CURRENT creates the PendingIntent
        // when none exists.
        context.getSystemService(AlarmManager::class.java).setInexactRepeating(
            AlarmManager.RTC,
            System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
            AlarmManager.INTERVAL_DAY,
            checkIntent(context, PendingIntent.FLAG_UPDATE_CURRENT)!!,
        )
    }

    /**
     * With FLAG_NO_CREATE this returns null when no matching PendingIntent exists, which
     * ensureScheduled reads as no alarm yet.
     */
    private fun checkIntent(context: Context, flag: Int): PendingIntent? =
        PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, UpdateCheckReceiver::class.java).setAction(ACTION_CHECK),
            flag or PendingIntent.FLAG_IMMUTABLE,
        )

    /** Posts the notice of a newer version; a tap opens its download page. Returns false when notifications are off. */
    fun notifyAvailable(context: Context, info: AppUpdateInfo): Boolean {
        val manager = NotificationManagerCompat.from(context)
        // The POST_NOTIFICATIONS runtime permission exists only from Android 13; on older versions
        // only the enabled switch counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return false
        if (!manager.areNotificationsEnabled()) return false
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "版本更新", NotificationManager.IMPORTANCE_LOW),
        )
        // NEW_TASK is set because the caller may be a receiver's context rather than an activity.
        val open = PendingIntent.getActivity(
            context,
            REQUEST_CODE,
            Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadPageUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_torvoza)
            .setContentTitle("TorvoZa ${info.versionName} 已发布")
            .setContentText("当前版本 ${BuildIdentity.versionName}，点此前往下载页")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
        return true
    }
}

/** The daily alarm of the update check: a check that is not forced, so a recent answer is reused. */
class UpdateCheckReceiver : BroadcastReceiver() {
    /**
     * goAsync keeps the broadcast open past onReceive while the network check runs on IO; finish
     * sits in finally, so it runs even when the check or the notice throws.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val pendingResult = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val checker = (context.applicationContext as TorvoZaApplication).container.updateChecker
                val result = checker.check(BuildIdentity.versionCode, BuildIdentity.applicationId, force = false)
                if (result is UpdateCheckResult.Available) {
                    val posted = UpdateNotificationScheduler.notifyAvailable(context, result.info)
                    DiagnosticLogStore.record("UPDATE_NOTIFY", "version=${result.info.versionName} posted=$posted")
                }
            } finally {
                pendingResult.finish()
            }
        }
    }
}
