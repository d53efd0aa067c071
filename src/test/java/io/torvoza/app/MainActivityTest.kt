package io.torvoza.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import io.torvoza.app.data.db.StudyEventEntity
import io.torvoza.app.data.db.TorvoZaDatabase
import io.torvoza.app.data.settings.torvoZaDataStore
import io.torvoza.app.reminder.ReminderReceiver
import io.torvoza.app.reminder.ReminderScheduler
import io.torvoza.stubs.AndroidKeyStoreStandIn
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainActivityTest {
    companion object {
        init { AndroidKeyStoreStandIn.install() }

        /**
         * Resets the database and DataStore that the tests of a class share, once the activity has
         * gone, and drops the ViewModel factory that holds on to this test's application, so the
         * next test's ViewModel gets its own.
         */
        internal fun resetAppData() {
            val app = ApplicationProvider.getApplicationContext<TorvoZaApplication>()
            thread { TorvoZaDatabase.get(app).clearAllTables() }.join()
            runBlocking { app.torvoZaDataStore.edit { it.clear() } }
            ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        }
    }

    /**
     * Runs before the activity starts, so the ViewModel begins with what a test left behind, and
     * after it has gone, resetting the database and DataStore that the tests of a class share.
     */
    @get:Rule(order = 0)
    val beforeStart = object : TestWatcher() {
        override fun starting(description: Description) {
            val app = ApplicationProvider.getApplicationContext<TorvoZaApplication>()
            when (description.methodName) {
                "previousCrashIsShownOnceAndDismissed" -> thread { throw IllegalStateException("boom") }.join()
                "reminderNotificationTapOpensTheDueReviewOnce" -> shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
                "exportReminderAfterAWeekOfStudyClosesWhileTheOverdueHintStays" -> runBlocking {
                    val day = Duration.ofDays(1).toMillis()
                    val now = System.currentTimeMillis()
                    app.container.settings.initializeBackupStatus(now - 40 * day)
                    TorvoZaDatabase.get(app).dao().insertStudyEvents(
                        (1..7).map { StudyEventEntity(attemptId = "a$it", wordbookId = "builtin-cet4", wordId = it, answeredAt = now - it * day, isCorrect = true, isNew = true, mode = "new") },
                    )
                }
            }
        }

        override fun finished(description: Description) = resetAppData()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(compose.activity)[TorvoZaViewModel::class.java]

    private fun awaitHome() {
        compose.waitUntil(30_000) { vm.wordbooks.value.isNotEmpty() }
        compose.waitForIdle()
    }

    /** A tap on a notification reaches the running MainActivity as a new intent. */
    private fun deliver(tap: Intent) = compose.runOnUiThread {
        ReflectionHelpers.callInstanceMethod<Unit>(compose.activity, "onNewIntent", ClassParameter.from(Intent::class.java, tap))
    }

    @Test
    fun startsOnHomeWithTheCurrentBookAndTodaysCounts() {
        awaitHome()
        compose.onNodeWithText("CET4").assertIsDisplayed()
        compose.onNodeWithText("0 / 10").assertIsDisplayed()
        compose.onNodeWithText("0 / 20").assertIsDisplayed()
        // A new word answered from home's entry shows in today's count on return.
        compose.onNodeWithText("只学新词 · 剩 20").performScrollTo().performClick()
        compose.waitUntil(10_000) { vm.study.value.question != null }
        vm.answer(vm.study.value.question!!.word.meaning)
        // The answer's feedback stays up for the feedback time on the main clock before it is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(vm.settings.value.correctFeedbackMs.toLong()))
        compose.waitUntil(10_000) { vm.today.value.newAnswers == 1 }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("1 / 20").assertIsDisplayed()
    }

    @Test
    fun reminderNotificationTapOpensTheDueReviewOnce() {
        awaitHome()
        // The daily alarm's broadcast posts the reminder.
        compose.activity.sendBroadcast(Intent(compose.activity, ReminderReceiver::class.java).setAction(ReminderScheduler.ACTION_REMIND))
        val notifications = shadowOf(compose.activity.getSystemService(NotificationManager::class.java))
        compose.waitUntil(10_000) { notifications.allNotifications.isNotEmpty() }
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        deliver(tap)
        compose.waitUntil(10_000) { vm.study.value.source == "home-review" }
        compose.onNodeWithText("开始今日学习").assertDoesNotExist()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("开始今日学习").assertIsDisplayed()
        // The same delivery again is not applied a second time.
        deliver(tap)
        compose.waitForIdle()
        compose.onNodeWithText("开始今日学习").assertIsDisplayed()
    }

    @Test
    fun previousCrashIsShownOnceAndDismissed() {
        compose.waitUntilExactlyOneExists(hasText("检测到上次异常退出"), 10_000)
        compose.onNodeWithText("知道了").performClick()
        compose.onNodeWithText("检测到上次异常退出").assertDoesNotExist()
        assertEquals(null, vm.previousCrash.value)
    }

    @Test
    fun exportReminderAfterAWeekOfStudyClosesWhileTheOverdueHintStays() {
        // The usage behind the reminder loads after the wordbooks.
        compose.waitUntilExactlyOneExists(hasText("学习记录值得保存，导出一份备份吧"), 30_000)
        compose.onNodeWithText("关闭提示").performClick()
        compose.waitUntil(10_000) { vm.backupStatus.value.exportReminderDismissed }
        compose.onNodeWithText("学习记录值得保存，导出一份备份吧").assertDoesNotExist()
        compose.onNodeWithText("已超过 30 天未导出备份").assertIsDisplayed()
    }
}
