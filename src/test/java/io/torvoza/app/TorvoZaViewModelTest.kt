/*
 * Drives TorvoZaViewModel end to end through the app's real container under Robolectric, one
 * journey per test: a daily study session resumed by a second instance, wordbook and word editing
 * with search, backup restore, the AI companion and tutor, and a recorded crash. Most steps call a
 * ViewModel action and then poll its StateFlows with until or eventually from ViewModelHarness.
 * These idle the main looper until the state appears or twenty seconds pass. Suspending members go
 * through call so that their exceptions reach the test, and the harness clears the shared process
 * storage after each test.
 */
package io.torvoza.app

import android.appwidget.AppWidgetManager
import android.widget.TextView
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.importer.WordbookImportParser
import io.torvoza.app.data.repository.WordImportEntry
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.domain.companion.AiCompanionAction
import io.torvoza.app.domain.companion.AiDailyPlanRequest
import io.torvoza.app.domain.study.StudyPhase
import io.torvoza.app.widget.ProgressWidgetProvider
import io.torvoza.stubs.ChatCompletionsStub
import java.time.YearMonth
import javax.net.ssl.HttpsURLConnection
import kotlin.concurrent.thread
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TorvoZaViewModelTest : ViewModelHarness() {
    /**
     * Answering passes through a feedback phase before the next question appears, so waiting on
     * the index alone could return while the old feedback still shows; both the index and the
     * QUESTION phase must match.
     */
    private fun TorvoZaViewModel.atQuestion(index: Int) = until { study.value.index == index && study.value.phase == StudyPhase.QUESTION }

    @Test
    fun dailySessionFromStartToSummaryResumingTheStoredSession() {
        // The shadow widget manager places a provider widget, so the app's progress redraw can be
        // read back from its views later.
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widget = widgets.createWidget(ProgressWidgetProvider::class.java, R.layout.widget_progress)
        val vm = newViewModel()
        vm.setDailyNewTarget(5)
        vm.setWrongSpellingMode("always")
        // Both settings are written asynchronously, and the session must not start until both are
        // visible, or it would be built with the old target and spelling mode.
        until { vm.settings.value.dailyNewTarget == 5 && vm.settings.value.wrongSpellingMode == "always" }
        vm.startRoute("home", null, null)
        vm.atQuestion(0)
        assertEquals(5, vm.study.value.total)

        // A right answer shows its feedback, then the next question under the answer's banner;
        // the placed widget is redrawn with the answer counted.
        val first = vm.study.value.question!!
        // The correct choice is the word's meaning among the options; the phase is checked at
        // once, before the looper moves on to the next question.
        vm.answer(first.word.meaning)
        assertEquals(StudyPhase.ANSWER_FEEDBACK_CORRECT, vm.study.value.phase)
        vm.atQuestion(1)
        assertEquals(StudyAnswerBanner(first.word.spelling, first.word.meaning), vm.study.value.previousAnswer)
        // The widget redraw is asynchronous, so its text is polled and only its prefix is matched.
        until { widgets.getViewFor(widget).findViewById<TextView>(R.id.widget_progress).text.startsWith("今日新词 1/5") }

        // A wrong answer asks for the spelling until it is typed right (trimmed, any case).
        val second = vm.study.value.question!!
        // Any option other than the meaning counts as wrong.
        vm.answer(second.options.first { it != second.word.meaning })
        assertEquals(StudyPhase.ANSWER_FEEDBACK_WRONG, vm.study.value.phase)
        vm.continueWrongExplanation()
        assertEquals(StudyPhase.SPELLING_CORRECTION, vm.study.value.phase)
        vm.setSpellingInput("zz")
        vm.submitSpelling()
        // A mismatch only raises spellingError; the phase stays at spelling correction and the
        // session does not advance.
        assertTrue(vm.study.value.spellingError)
        vm.setSpellingInput(" ${second.word.spelling.uppercase()} ")
        vm.submitSpelling()
        vm.atQuestion(2)
        // The wrong answer is recorded once, even though it took two spelling attempts.
        until { vm.wrongWords.value.map { it.wordId } == listOf(second.word.wordId) }

        val third = vm.study.value.question!!
        vm.markCurrentUncertain()
        until { vm.study.value.uncertainMarked }
        assertEquals("已加入不确定词队列", vm.notice.value)
        assertEquals(listOf(third.word.wordId), vm.uncertainLearningWords.value.map { it.wordId })
        // Editing words is refused while a session is open; call rethrows the ViewModel's
        // exception, and runCatching turns it into a value whose message can be compared.
        val refused = runCatching { vm.call { deleteCustomWord(third.word) } }.exceptionOrNull()
        assertEquals("请先结束当前学习，再修改词条", refused?.message)

        // A new start (as after the process ended) resumes the stored session at the same question.
        val resumed = newViewModel()
        resumed.startRoute("home", null, null)
        resumed.atQuestion(2)
        assertEquals(third, resumed.study.value.question)
        // Two answers were given before the restart; marking the third word uncertain did not
        // count as one.
        assertEquals(2, resumed.study.value.summary.answers)

        // Archiving skips to the next question without counting an answer, as the summary at the
        // end shows.
        resumed.archiveCurrentWord()
        resumed.atQuestion(3)
        assertEquals("已归入归档本；原词书记录保留", resumed.notice.value)
        assertEquals(listOf(third.word.wordId), resumed.archivedLearningWords.value.map { it.wordId })
        resumed.answer(resumed.study.value.question!!.word.meaning)
        resumed.atQuestion(4)
        resumed.answer(resumed.study.value.question!!.word.meaning)
        until { resumed.study.value.phase == StudyPhase.SESSION_COMPLETE }
        // Worked count: questions 0, 3 and 4 right, question 1 wrong, question 2 archived, so 4
        // answers, 3 correct and 1 wrong.
        with(resumed.study.value.summary) { assertEquals(listOf(4, 3, 1), listOf(answers, correct, wrong)) }
        // Exiting after completion returns true and resets the study state to its defaults, while
        // today's totals keep the four answers.
        assertTrue(resumed.call { finishStudyExit() })
        assertEquals(StudyUiState(), resumed.study.value)
        assertEquals(4, resumed.today.value.answers)
        resumed.refreshStatistics(true, YearMonth.now())
        until { resumed.statisticsMonth.value.counts.answers == 4 && resumed.statisticsToday.value.wrong == 1 }
    }

    @Test
    fun wordbooksAndWordsWithTheirNoticesAndTheWordSearch() {
        val vm = newViewModel()
        // The parser takes a file name and bytes: a header row naming the columns, then one word.
        // The book's name comes from the file name without its extension, as the notice below
        // shows.
        val parsed = WordbookImportParser.parse("旅行.csv", "word,meaning\nvoyage,航行\n".toByteArray())
        vm.prepareImport(parsed)
        // Confirming imports the book, switches the current wordbook to it and clears the preview.
        vm.confirmImportAndUse()
        until { vm.notice.value == "已导入并切换到《旅行》" }
        val book = eventually { vm.wordbooks.value.firstOrNull { it.name == "旅行" && it.current } }
        assertEquals(book.id, vm.settings.value.wordbookId)
        assertNull(vm.importPreview.value)

        vm.addWord(book.id, "serendipity", "意外发现")
        until { vm.notice.value == "已添加 serendipity" }
        // The same spelling in another case is refused as a duplicate, and the notice echoes the
        // spelling as typed.
        vm.addWord(book.id, "Serendipity", "again")
        until { vm.notice.value == "该词书已经包含 Serendipity" }

        // A collector is kept on wordSearchResults so that its value keeps following the query; it
        // runs in viewModelScope and ends when the harness clears the store.
        vm.viewModelScope.launch { vm.wordSearchResults.collect { } }
        // An upper-case fragment still finds the lower-case word.
        vm.setWordSearchQuery("SEREN")
        val match = eventually { vm.wordSearchResults.value.matches.singleOrNull() }
        assertEquals("意外发现", match.word.meaning)
        // The save notice is already set when call returns, so it is read without polling.
        vm.call { updateCustomWord(match.word, WordImportEntry("serendipity", "机缘巧合")) }
        assertEquals("已保存 serendipity", vm.notice.value)
        val edited = eventually { vm.wordSearchResults.value.matches.singleOrNull()?.takeIf { it.word.meaning == "机缘巧合" } }
        vm.call { deleteCustomWord(edited.word) }
        assertEquals("已删除 serendipity；历史学习记录仍保留", vm.notice.value)
        until { vm.wordSearchResults.value.matches.isEmpty() }

        vm.renameWordbook(book.id, "出行")
        vm.setWordbookTaskEnabled(book.id, false)
        until { vm.wordbooks.value.any { it.id == book.id && it.name == "出行" && !it.taskEnabled } }
        vm.archiveWordbook(book.id)
        until { vm.wordbooks.value.single { it.id == book.id }.archived }
        vm.restoreWordbook(book.id)
        until { !vm.wordbooks.value.single { it.id == book.id }.archived }
        vm.deleteWordbook(book.id)
        until { vm.wordbooks.value.none { it.id == book.id } }
    }

    @Test
    fun backupRestoredThroughPrepareAndConfirm() {
        val vm = newViewModel()
        // The backup is taken before the extra wordbook exists, so restoring it must remove that
        // book.
        val raw = vm.call { createBackup() }
        vm.createWordbook("备份之后")
        until { vm.wordbooks.value.any { it.name == "备份之后" } }

        // JSON that is not a backup sets an error notice and leaves no preview to confirm.
        vm.prepareBackupRestore("{\"broken\": true}")
        until { vm.notice.value != null }
        assertNull(vm.backupPreview.value)

        vm.prepareBackupRestore(raw)
        val preview = eventually { vm.backupPreview.value }
        assertTrue(preview.integrityVerified)
        // The preview counts the wordbooks at backup time, which is one fewer than now.
        assertEquals(vm.wordbooks.value.size - 1, preview.wordbooks)
        vm.confirmBackupRestore()
        until { vm.notice.value == "备份恢复完成；提醒已保持关闭，请按需重新开启" }
        until { vm.wordbooks.value.none { it.name == "备份之后" } }
        assertNull(vm.backupPreview.value)
    }

    @Test
    fun companionSuggestionFromTheLocalCompanionAndTheRemoteProvider() {
        val vm = newViewModel()
        // With remote AI off, the request is answered locally with an action to start the day's
        // study.
        val plan = AiDailyPlanRequest("四级核心", 0, 20, 0, 10, 0, 0, emptyList())
        vm.requestAiCompanion(plan)
        assertEquals(AiCompanionAction.START_DAILY_STUDY, eventually { vm.aiCompanion.value.reply }.action)

        ChatCompletionsStub("sk-test").use { stub ->
            val systemFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
            HttpsURLConnection.setDefaultSSLSocketFactory(stub.clientSslContext.socketFactory)
            try {
                app.container.aiCredentials.setApiKey("sk-test")
                runBlocking { app.container.settings.setAiConfiguration(true, "custom", stub.baseUrl, "test-model") }
                until { vm.settings.value.aiRemoteEnabled }
                vm.requestAiCompanion(plan)
                // The local reply is still in state, so the wait is for a reply whose title marks
                // it as the provider's daily plan.
                val reply = eventually { vm.aiCompanion.value.reply?.takeIf { it.title.endsWith("daily_plan") } }
                // The plan's 0, 20, 0 and 10 come back as the new-word and review tallies.
                assertEquals("新词 0/20，复习 0/10", reply.message)
                // The request carries the learner's progress over every wordbook.
                val prompt = JSONObject(stub.received.single().getJSONArray("messages").getJSONObject(1).getString("content"))
                assertEquals(vm.wordbooks.value.size, prompt.getJSONObject("learningProgress").getJSONArray("wordbooks").length())

                // Changing the stored key makes the stub refuse the next request, and the HTTP
                // status reaches the companion's error text.
                app.container.aiCredentials.setApiKey("sk-wrong")
                vm.requestAiCompanion(plan)
                assertTrue(eventually { vm.aiCompanion.value.error }.contains("HTTP 401"))
            } finally {
                HttpsURLConnection.setDefaultSSLSocketFactory(systemFactory)
            }
        }
    }

    @Test
    fun tutorConversationIsStoredAndReopened() {
        val vm = newViewModel()
        // Worked example: the stored message trims the outer spaces but keeps the inner run, while
        // the conversation title collapses that run to one space.
        vm.sendAiTutorMessage("  今天   学得怎么样 ")
        // The conversation is awaited by its message count, so it is read only after the exchange
        // is complete.
        val stored = eventually { vm.aiTutorHistory.value.singleOrNull()?.takeIf { it.messageCount == 3 } }
        val conversation = vm.aiTutor.value
        assertEquals(AiTutorMessage(true, "今天   学得怎么样"), conversation.messages[1])
        assertEquals(listOf(conversation.sessionId, "今天 学得怎么样"), listOf(stored.id, stored.title))

        vm.startNewAiTutorChat()
        assertEquals(AiTutorUiState(), vm.aiTutor.value)
        vm.openAiTutorConversation(stored.id)
        until { vm.aiTutor.value == conversation }

        // The next start opens the latest conversation again; deleting it empties the history.
        val restarted = newViewModel()
        until { restarted.aiTutor.value == conversation }
        restarted.deleteAiTutorConversation(stored.id)
        until { restarted.aiTutorHistory.value.isEmpty() }
        assertEquals(AiTutorUiState(), restarted.aiTutor.value)
    }

    @Test
    fun recordedCrashIsShownOnce() {
        // The uncaught exception on another thread is recorded before any ViewModel exists, as a
        // crash of an earlier run would be.
        thread { throw IllegalStateException("boom") }.join()
        val vm = newViewModel()
        val report = eventually { vm.previousCrash.value }
        assertTrue(report.startsWith(BuildIdentity.asLine()) && report.contains("IllegalStateException: boom"))
        vm.dismissPreviousCrash()
        assertNull(vm.previousCrash.value)
        // Dismissing hides the report, but the diagnostic log keeps the crash entry.
        assertTrue(DiagnosticLogStore.read().contains("CRASH java.lang.IllegalStateException: boom"))
        // A fresh ViewModel finds no report, so each crash is offered once.
        assertNull(newViewModel().previousCrash.value)
    }
}
