/*
 * Reads the current settings and today's counts for their wordbook once, then pushes the same text
 * and tap action to every placed widget.
 */
package io.torvoza.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import io.torvoza.app.MainActivity
import io.torvoza.app.R
import io.torvoza.app.TorvoZaApplication

/** Redraws every placed home-screen widget with today's progress against the daily targets. */
object ProgressWidgetUpdater {
    suspend fun updateAll(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(ComponentName(context, ProgressWidgetProvider::class.java))
        // With no widgets placed, the repository is not read at all.
        if (ids.isEmpty()) return
        val repository = (context.applicationContext as TorvoZaApplication).container.repository
        val settings = repository.currentSettings()
        val today = repository.todayCounts(settings.wordbookId)
        val views = RemoteViews(context.packageName, R.layout.widget_progress).apply {
            // For example, 3 new words of a target of 10 and 12 reviews of 20 read 今日新词 3/10 · 复习
            // 12/20.
            setTextViewText(
                R.id.widget_progress,
                "今日新词 ${today.newAnswers}/${settings.dailyNewTarget} · 复习 ${today.reviewAnswers}/${settings.dailyReviewTarget}",
            )
            // A tap on the text starts MainActivity.
            setOnClickPendingIntent(
                R.id.widget_progress,
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        }
        // One call updates all ids with the same views.
        manager.updateAppWidget(ids, views)
    }
}
