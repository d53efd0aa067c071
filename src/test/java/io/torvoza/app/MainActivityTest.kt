package io.torvoza.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import io.torvoza.app.data.db.StudyEventEntity
import io.torvoza.app.data.db.TorvoZaDatabase
import androidx.compose.ui.test.performTextInput
import io.torvoza.app.data.settings.WrongSpellingModes
import io.torvoza.app.domain.study.StudyPhase
import io.torvoza.app.domain.study.StudyQuestion
import io.torvoza.app.reminder.ReminderReceiver
import io.torvoza.app.reminder.ReminderScheduler
import java.time.Duration
import java.util.Locale
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainActivityTest : MainActivityHarness() {
    override fun seed(test: String, app: TorvoZaApplication) {
        when (test) {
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

    /** Back on a question asks first; confirming ends the session and returns to where it was opened. */
    private fun exitStudy() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("暂时退出学习？").assertIsDisplayed()
        compose.onNodeWithText("退出学习").performClick()
        compose.waitUntil(10_000) { vm.study.value == StudyUiState() }
        compose.waitForIdle()
    }

    /** Taps the option that is (or is not) the question word's meaning and goes on past its feedback. */
    private fun tapOption(correct: Boolean): StudyQuestion {
        compose.waitUntil(10_000) { vm.study.value.phase == StudyPhase.QUESTION }
        val question = vm.study.value.question!!
        compose.onNodeWithText(question.options.first { (it == question.word.meaning) == correct }).performScrollTo().performClick()
        // A right answer's feedback stays up for the feedback time on the main clock; a wrong one waits for the tap.
        if (correct) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(vm.settings.value.correctFeedbackMs.toLong()))
        else compose.onNodeWithText("继续").performScrollTo().performClick()
        return question
    }

    /** Answers every question left right, then leaves the summary. */
    private fun finishSession() {
        while (true) {
            compose.waitUntil(10_000) { vm.study.value.phase.let { it == StudyPhase.QUESTION || it == StudyPhase.SESSION_COMPLETE } }
            if (vm.study.value.phase == StudyPhase.SESSION_COMPLETE) break
            tapOption(correct = true)
        }
        compose.waitUntilExactlyOneExists(hasText("本轮完成"), 10_000)
        compose.onNodeWithText("先到这里").performScrollTo().performClick()
        compose.waitUntil(10_000) { vm.study.value == StudyUiState() }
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
        exitStudy()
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
        compose.waitUntilExactlyOneExists(hasText("开始今日学习"), 10_000)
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

    @Test
    fun dailySessionExitKeepsProgressAndTheSameEntryResumesIt() {
        awaitHome()
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        vm.setDailyNewTarget(5)
        vm.setWrongSpellingMode(WrongSpellingModes.ALWAYS)
        vm.setAutoplay(true)
        compose.waitUntil(10_000) { vm.settings.value.run { dailyNewTarget == 5 && autoplayPronunciation && wrongSpellingMode == WrongSpellingModes.ALWAYS } }
        compose.onNodeWithText("开始今日学习").performClick()
        compose.waitUntil(10_000) { vm.study.value.phase == StudyPhase.QUESTION }
        // The device's speech engine comes up: "听发音" and the next question's autoplay speak the word.
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        compose.runOnUiThread { speech.onInitListener.onInit(TextToSpeech.SUCCESS) }
        compose.onNodeWithText("听发音").performClick()
        assertEquals(vm.study.value.question!!.word.spelling, speech.lastSpokenText)
        // A wrong answer asks for the spelling, as the setting says, until it is right.
        val first = tapOption(correct = false)
        compose.onNodeWithText("提交").performScrollTo().performClick()
        compose.onNodeWithText("拼写不对，再试一次").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput(first.word.spelling)
        compose.onNodeWithText("提交").performScrollTo().performClick()
        compose.waitUntil(10_000) { vm.study.value.phase == StudyPhase.QUESTION }
        compose.onNodeWithText("上一题  ${first.word.spelling}：${first.word.meaning}").assertIsDisplayed()
        val second = vm.study.value.question!!
        assertEquals(second.word.spelling, speech.lastSpokenText)
        exitStudy()
        assertTrue(speech.isShutdown)
        compose.onNodeWithText("只学新词 · 剩 4").assertIsDisplayed()
        // The same entry takes the day up again: the wrong word first, then the word left at the exit.
        compose.onNodeWithText("开始今日学习").performClick()
        compose.waitUntil(10_000) { vm.study.value.phase == StudyPhase.QUESTION }
        // Four seconds in front of the question, once the screen is in place, make a hesitant recall.
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(listOf(first.word, second.word), listOf(tapOption(correct = true).word, tapOption(correct = true).word))
        repeat(3) { tapOption(correct = true) }
        compose.waitUntilExactlyOneExists(hasText("本轮完成"), 10_000)
        compose.onNodeWithText("答题 5 · 答对 5 · 答错 0").performScrollTo().assertIsDisplayed()
        compose.onNodeWithText("记得牢 4 · 想了一会儿 1 · 没想起来 0").performScrollTo().assertIsDisplayed()
        finishSession()
        compose.onNodeWithText("只学新词 · 剩 0").assertIsDisplayed()
    }

    @Test
    fun newOnlyReviewOnlyAndLowEnergyEntriesRunToTheirSummaries() {
        awaitHome()
        vm.setDailyNewTarget(5)
        compose.waitUntil(10_000) { vm.settings.value.dailyNewTarget == 5 }
        // Nothing due yet: the low-energy space offers rest.
        compose.onNodeWithText("低能量空间").performScrollTo().performClick()
        compose.onNodeWithText("今天没有到期复习，也没有待处理错词。安心休息。").assertIsDisplayed()
        compose.onNodeWithText("今天先休息").performClick()
        // A new word answered wrong: the default setting asks no spelling for a new word.
        compose.onNodeWithText("只学新词 · 剩 5").performScrollTo().performClick()
        val missed = tapOption(correct = false)
        repeat(4) { tapOption(correct = true) }
        compose.waitUntilExactlyOneExists(hasText("本轮完成"), 10_000)
        compose.onNodeWithText("${missed.word.spelling}  ${missed.word.meaning}").performScrollTo().assertIsDisplayed()
        // The wrong word comes back in a low-energy session continued from the summary, in the
        // review-only session and in the low-energy space; its third right answer settles it.
        compose.waitUntilExactlyOneExists(hasText("继续低能量复习"), 10_000)
        compose.onNodeWithText("继续低能量复习").performScrollTo().performClick()
        compose.waitUntil(10_000) { vm.study.value.source == StudySource.LOW_ENERGY }
        assertEquals(missed.word, tapOption(correct = true).word)
        finishSession()
        compose.onNodeWithText("只复习 · 剩 9").performScrollTo().performClick()
        assertEquals(missed.word, tapOption(correct = true).word)
        finishSession()
        compose.onNodeWithText("低能量空间").performScrollTo().performClick()
        compose.onNodeWithText("开始低能量复习").performClick()
        assertEquals(missed.word, tapOption(correct = true).word)
        finishSession()
        compose.onNodeWithText("低能量空间").performScrollTo().performClick()
        compose.onNodeWithText("今天没有到期复习，也没有待处理错词。安心休息。").assertIsDisplayed()
    }
}
