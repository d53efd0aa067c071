/*
 * Robolectric UI tests that drive the app's wrong-word book, study statistics calendar and tutor
 * chat through MainActivityHarness on a fixed phone-sized screen. seed fills the database for the
 * test it names. The calendar test gets two study events, the tutor test gets nothing, and every
 * other test gets one unresolved wrong state for word 1 of builtin-cet4. Each test clicks Compose
 * nodes, then waits up to ten seconds on the view model's state (vm) before it checks what is
 * displayed.
 */
package io.torvoza.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import io.torvoza.app.MainActivityHarness
import io.torvoza.app.TorvoZaApplication
import io.torvoza.app.data.db.StudyEventEntity
import io.torvoza.app.data.db.TorvoZaDatabase
import io.torvoza.app.data.db.WrongStateEntity
import io.torvoza.app.data.importer.WordbookImportParser
import java.io.File
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class WrongStatisticsTutorScreensTest : MainActivityHarness() {
    /**
     * Both seed and the calendar test read this value, so the header text the test expects matches
     * the month of the seeded wrong answer.
     */
    private val lastMonth = YearMonth.now().minusMonths(1)

    /**
     * The branch is chosen by the test's name as a string, so a test that is renamed falls to the
     * else branch and gets the wrong-state row. runBlocking makes the inserts finish before seed
     * returns.
     */
    override fun seed(test: String, app: TorvoZaApplication) = runBlocking {
        val dao = TorvoZaDatabase.get(app).dao()
        val now = System.currentTimeMillis()
        // The correct "today" event gives the current month a day of its own. The wrong answer is
        // dated noon on the 15th of last month in the system zone, so it falls on that local day.
        when (test) {
            "calendarMovesAMonthAndAWrongDayOpensItsStudy" -> dao.insertStudyEvents(
                listOf(
                    StudyEventEntity(attemptId = "today", wordbookId = "builtin-cet4", wordId = 2, answeredAt = now, isCorrect = true, isNew = true, mode = "new"),
                    StudyEventEntity(
                        attemptId = "wrong", wordbookId = "builtin-cet4", wordId = 1, isCorrect = false, isNew = false, mode = "scheduled_review",
                        answeredAt = lastMonth.atDay(15).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                    ),
                ),
            )
            "tutorMessageGetsTheLocalAnswerAndTheConversationIsListed" -> Unit
            else -> dao.upsertWrongState(WrongStateEntity("builtin-cet4", 1, wrongCount = 2, firstWrongAt = now, lastWrongAt = now, resolved = false))
        }
    }

    /**
     * Requiring a click action picks the tappable "错题本" node, not some other text with the same
     * label. single() throws unless exactly one wrong word is listed, which the else branch of
     * seed provides.
     */
    private fun openWrongBook(): String {
        awaitHome()
        compose.onNode(hasText("错题本") and hasClickAction()).performClick()
        compose.waitUntil(10_000) { vm.wrongWords.value.isNotEmpty() }
        return vm.wrongWords.value.single().spelling
    }

    @Test
    fun mnemonicAnswersAndAMasteredWrongWordLeavesTheListShowsInTheArchiveAndRestores() {
        val spelling = openWrongBook()
        // The mnemonic help answers with the book's wrong words.
        compose.onNode(hasText("错词助记") and hasClickAction()).performClick()
        // The reply arrives asynchronously, so its text is checked only once it is non-null. The
        // check uses substring matching because it expects the seeded spelling as a bullet after
        // the fixed lead-in.
        compose.waitUntil(10_000) { vm.aiCompanion.value.reply != null }
        compose.onNodeWithText("《CET4》里这些词错得最多，先遮住释义回想，再看拼写：\n• $spelling", substring = true).assertIsDisplayed()
        compose.onNodeWithText(spelling).performScrollTo().performClick()
        compose.onNodeWithText("✓ 标记掌握").performClick()
        // Marking the word moves it from wrongWords to archivedWrongWords. Waiting for the archive
        // makes the next absence check meaningful.
        compose.waitUntil(10_000) { vm.archivedWrongWords.value.isNotEmpty() }
        compose.onNodeWithText(spelling).assertDoesNotExist()
        compose.onNodeWithText("错题归档").performScrollTo().performClick()
        compose.onNodeWithText(spelling).assertIsDisplayed()
        compose.onNodeWithText("· 已掌握", substring = true).assertIsDisplayed()
        compose.onNodeWithText("恢复").performClick()
        // Restoring swaps the word back, so both lists must change before the empty-archive text
        // is expected.
        compose.waitUntil(10_000) { vm.wrongWords.value.isNotEmpty() && vm.archivedWrongWords.value.isEmpty() }
        compose.onNodeWithText("还没有已解决的错题。").assertIsDisplayed()
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText(spelling).performScrollTo().assertIsDisplayed()
    }

    @Test
    fun exportWritesTheWrongBookThatReadsBack() {
        val spelling = openWrongBook()
        compose.onNodeWithText("导出").performClick()
        compose.onNodeWithText("Excel 表格").performClick()
        // The system's document picker answers the CreateDocument request with a file here.
        val activity = shadowOf(compose.activity)
        // Robolectric records the CreateDocument request instead of showing a picker. EXTRA_TITLE
        // carries the suggested file name built from the book name.
        val request = activity.nextStartedActivityForResult
        assertEquals("CET4 错题本.xlsx", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        val file = File(compose.activity.cacheDir, "wrong.xlsx")
        // Delivers the picker's answer on the UI thread: RESULT_OK with a file URI in the cache
        // folder.
        compose.runOnUiThread { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        // The importer reads the written workbook back.
        compose.waitUntil(10_000) {
            // The file is written asynchronously. runCatching turns reading a missing or
            // half-written file into false, so the loop keeps polling until the workbook parses to
            // exactly the one seeded spelling.
            runCatching { WordbookImportParser.parse(file.name, file.readBytes()).entries.map { it.word } == listOf(spelling) }.getOrDefault(false)
        }
    }

    @Test
    fun calendarMovesAMonthAndAWrongDayOpensItsStudy() {
        awaitHome()
        // The start's own refresh has shown this month before the screen asks for another.
        compose.waitUntil(10_000) { vm.statisticsMonth.value.days.isNotEmpty() }
        compose.onNodeWithText("学习统计").performScrollTo().performClick()
        compose.onNodeWithContentDescription("上个月").performClick()
        compose.onNodeWithText("${lastMonth.year}年${lastMonth.monthValue}月").assertIsDisplayed()
        // After the month switch, days holds only last month's seeded day. singleOrNull needs
        // exactly one day, and that day must have one wrong answer.
        compose.waitUntil(10_000) { vm.statisticsMonth.value.days.singleOrNull()?.wrong == 1 }
        compose.onNodeWithText("15").performClick()
        compose.waitUntil(10_000) { vm.study.value.question != null }
        // Tapping day 15 starts a study session sourced from statistics whose question is word 1,
        // the seeded wrong answer.
        assertEquals("statistics", vm.study.value.source)
        assertEquals(1, vm.study.value.question!!.word.wordId)
    }

    @Test
    fun tutorMessageGetsTheLocalAnswerAndTheConversationIsListed() {
        // This test seeds nothing, so the local answer reports an empty wrong book.
        awaitHome()
        compose.onNode(hasText("伴学") and hasClickAction()).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("我的错题有哪些")
        compose.onNodeWithText("发送").performClick()
        compose.waitUntil(10_000) { vm.aiTutor.value.messages.size == 3 }
        compose.onNodeWithText("错题本是空的，保持每天复习就好。").assertIsDisplayed()
        // A new chat leaves the stored one in the history, which opens it again.
        compose.onNodeWithText("新对话").performClick()
        compose.onNodeWithText("错题本是空的，保持每天复习就好。").assertDoesNotExist()
        compose.onNodeWithText("历史对话 · 1").performClick()
        // Tapping the stored user message in the history list reopens that conversation with all
        // three of its messages.
        compose.onNodeWithText("我的错题有哪些").performClick()
        compose.waitUntil(10_000) { vm.aiTutor.value.messages.size == 3 }
        compose.onNodeWithText("错题本是空的，保持每天复习就好。").assertIsDisplayed()
        compose.onNodeWithText("历史对话 · 1").performClick()
        compose.onNodeWithText("删除").performClick()
        // Deleting the only saved conversation also clears the chat on screen, as the last check
        // shows.
        compose.waitUntil(10_000) { vm.aiTutorHistory.value.isEmpty() }
        compose.onNodeWithText("还没有保存的对话。").assertIsDisplayed()
        compose.onNodeWithText("错题本是空的，保持每天复习就好。").assertDoesNotExist()
    }
}
