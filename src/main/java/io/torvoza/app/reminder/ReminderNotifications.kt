/*
 * Builds and posts the daily learning notification and reports whether notifications can be shown
 * right now. show creates the channel, checks availability and only then posts a notification.
 * Tapping it opens MainActivity with a fresh delivery token, which ReminderRouteViewModel uses to
 * recognise the tap. availability is also called on its own to name the reason a delivery was
 * skipped.
 */
package io.torvoza.app.reminder

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import io.torvoza.app.MainActivity
import io.torvoza.app.R
import io.torvoza.app.data.db.ReminderCounts
import java.util.UUID

object ReminderNotifications {
    const val CHANNEL_ID = "torvoza-daily-learning"
    /**
     * Fixed ID, so each new reminder replaces the one still showing instead of stacking.
     */
    private const val NOTIFICATION_ID = 2001

    /**
     * Checks run in order and the first failure wins: the runtime permission on Android 13 and
     * later, then app-wide notifications, then the channel.
     */
    fun availability(context: Context): ReminderAvailability {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return ReminderAvailability.RUNTIME_PERMISSION_REQUIRED
        }
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) {
            return ReminderAvailability.APP_NOTIFICATIONS_DISABLED
        }
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        val channel = notificationManager.getNotificationChannel(CHANNEL_ID)
        // A channel that does not exist yet yields null here, which counts as AVAILABLE.
        return if (channel?.importance == NotificationManager.IMPORTANCE_NONE) {
            ReminderAvailability.CHANNEL_DISABLED
        } else {
            ReminderAvailability.AVAILABLE
        }
    }

    fun show(
        context: Context,
        test: Boolean = false,
        counts: ReminderCounts = ReminderCounts(0, 0),
        wordbookId: String? = null
    ): Boolean {
        // Creating the channel first means the availability check finds a real channel rather than
        // null.
        ensureChannel(context)
        val availability = availability(context)
        // Returns false without posting anything, and deliverReminder then turns the reminder off.
        if (availability != ReminderAvailability.AVAILABLE) return false
        val delivery = UUID.randomUUID().toString()
        val intent = Intent(context, MainActivity::class.java).apply {
            action = ReminderRouteViewModel.ACTION_OPEN_REVIEW
            // The per-delivery URI makes each intent differ in its data, so each delivery gets its
            // own PendingIntent even though the request code is always 105.
            data = Uri.parse("torvoza://review/$delivery")
            putExtra(ReminderRouteViewModel.EXTRA_DELIVERY_ID, delivery)
            putExtra(ReminderRouteViewModel.EXTRA_WORDBOOK_ID, wordbookId)
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is brought to
            // the top and receives the intent instead of a new instance starting.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val pending = PendingIntent.getActivity(
            context,
            105,
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_torvoza)
            .setContentTitle(if (test) "TorvoZa 提醒测试" else "TorvoZa")
            .setContentText(
                if (test) "测试成功：每日学习提醒可以正常显示。"
                else "今天有 ${counts.due} 个到期词，${counts.wrong} 个错词待巩固。"
            )
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        return true
    }

    fun openSystemSettings(context: Context) {
        // NEW_TASK lets this start from a context that is not an activity.
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    private fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "学习提醒",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "TorvoZa 每日学习提醒"
        }
        manager.createNotificationChannel(channel)
    }
}
