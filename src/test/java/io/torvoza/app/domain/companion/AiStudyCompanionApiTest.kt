/*
 * Tests both study-companion backends through the same `respond` call. The local one builds
 * replies from the request's facts: remaining targets, wrong words, word history and progress
 * counts, each mapped to an action. The remote client is pointed at a local HTTPS stub; the test
 * checks the system prompt and request JSON it sends, parses plain and fenced replies, and
 * surfaces an HTTP 401 as an error message. The default SSL socket factory is swapped for the
 * stub's and always put back afterwards.
 */
package io.torvoza.app.domain.companion

import io.torvoza.app.domain.companion.AiCompanionAction.NONE
import io.torvoza.app.domain.companion.AiCompanionAction.REVIEW_WRONGS
import io.torvoza.app.domain.companion.AiCompanionAction.SESSION_COMPLETE
import io.torvoza.app.domain.companion.AiCompanionAction.START_DAILY_STUDY
import io.torvoza.stubs.ChatCompletionsStub
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AiStudyCompanionApiTest {
    /**
     * The third value is answers minus correct, so counts(12, 10, 1) gives 2, and the fifth
     * repeats the answer count.
     */
    private fun counts(answers: Int, correct: Int, days: Int) = AiStudyCountsContext(answers, correct, answers - correct, 0, answers, 0, days)

    private val wrong = listOf(AiWrongWordContext("abandon", "放弃", 3, "四级核心"), AiWrongWordContext("brisk", "轻快的", 1, "四级核心"))
    private val progress = AiLearningProgressContext(
        today = counts(12, 10, 1),
        lastSevenDays = counts(80, 60, 4),
        currentMonth = counts(200, 150, 9),
        allTime = counts(900, 700, 30),
        wordbooks = listOf(AiWordbookProgressContext("四级核心", 300, 120, 15, 2, current = true, taskEnabled = true)),
        unresolvedWrongWords = wrong,
        recentLearnedWords = listOf(AiWordLearningFactContext("candid", "坦率的", "四级核心", 4, 1, 1_000L)),
        uncertainWords = listOf(AiLearningFlagContext("dwell", "居住", "四级核心")),
    )

    @Test
    fun localCompanionAnswersEachRequestFromItsFacts() = runBlocking {
        val local = LocalAiStudyCompanionApi()
        // 5 of 20 new words and 10 of 10 reviews done leaves 15 new and 0 reviews, so the reply
        // starts daily study.
        val plan = local.respond(AiDailyPlanRequest("四级核心", 5, 20, 10, 10, 15, 2, wrong, progress))
        assertEquals(START_DAILY_STUDY, plan.action)
        assertTrue(plan.message, plan.message.contains("还差 0 个复习、15 个新词"))
        val planDone = local.respond(AiDailyPlanRequest("四级核心", 20, 20, 10, 10, 0, 2, wrong, progress))
        // With both targets met and two wrong words left, the action becomes reviewing them, one
        // bullet line per word.
        assertEquals(REVIEW_WRONGS, planDone.action)
        assertEquals(listOf("• abandon — 放弃", "• brisk — 轻快的"), planDone.message.lines().drop(1))
        // Targets met and no wrong words end the session.
        assertEquals(SESSION_COMPLETE, local.respond(AiDailyPlanRequest("四级核心", 20, 20, 10, 10, 0, 0, emptyList())).action)

        val review = local.respond(AiWrongReviewRequest("四级核心", wrong.reversed(), progress))
        assertEquals(REVIEW_WRONGS, review.action)
        // The reversed input comes back in the same order as before.
        assertEquals(listOf("• abandon — 放弃", "• brisk — 轻快的"), review.message.lines().drop(1))
        assertEquals(NONE, local.respond(AiWrongReviewRequest("四级核心", emptyList())).action)
        val many = local.respond(AiWrongReviewRequest("四级核心", (1..40).map { AiWrongWordContext("word$it", "释义$it", 1, "b") }))
        // Forty words are cut down so the message stays within 180 characters and still ends on a
        // whole bullet line.
        assertTrue(many.message.length <= 180 && many.message.lines().last().startsWith("• word"))

        val explained = local.respond(AiWordExplanationRequest("candid", "坦率的", "怎么记？", progress))
        assertEquals("candid", explained.title)
        // The word's history comes from the recent learned-word facts: 4 answers with 1 wrong.
        assertTrue(explained.message, explained.message.startsWith("• candid — 坦率的\n你答过 4 次，错 1 次。"))

        suspend fun ask(text: String) = local.respond(AiConversationRequest(listOf(AiConversationTurn("user", text)), progress))
        // The asked word has no learned-word fact, and it is found among the unresolved wrong
        // words.
        assertTrue(ask("abandon 是什么意思？").message.contains("还没有它的作答记录。它还在错题本里。"))
        assertEquals(listOf("• dwell — 居住"), ask("我的不确定词有哪些").message.lines().drop(1))
        assertEquals(REVIEW_WRONGS, ask("我哪些词老是错").action)
        val overview = ask("今天学得怎么样")
        assertEquals(START_DAILY_STUDY, overview.action)
        // The overview quotes today's 12 answers with 10 correct and the 4 study days of the last
        // seven.
        assertTrue(overview.message, overview.message.contains("今天答题 12 次，答对 10 次。近 7 天学了 4 天"))
    }

    @Test
    fun remoteClientSendsThePromptAndKeyAndReadsTheReply() = runBlocking {
        // Kept so the finally block can restore it and later HTTPS code is not left trusting the
        // stub.
        val systemDefault = HttpsURLConnection.getDefaultSSLSocketFactory()
        ChatCompletionsStub(apiKey = "sk-test").use { server ->
            HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSslContext.socketFactory)
            try {
                val plan = AiDailyPlanRequest("四级核心", 5, 20, 3, 10, 15, 2, wrong, progress)
                val reply = OpenAiCompatibleStudyCompanionApi(AiRemoteConfiguration(server.baseUrl, "deepseek-chat", "sk-test", "memory")).respond(plan)
                // The title joins the persona's display name with the request kind, and the
                // message, action and button label come from the stub's reply.
                assertEquals(AiCompanionReply("记忆教练 · daily_plan", "新词 5/20，复习 3/10", START_DAILY_STUDY, "开始学习"), reply)
                val messages = server.received.single().getJSONArray("messages")
                assertEquals(aiTutorSystemPrompt("memory"), messages.getJSONObject(0).getString("content"))
                // The first message is the persona's system prompt, and the second is the
                // request's prompt JSON as text.
                assertEquals(plan.toPromptJson().toString(), messages.getJSONObject(1).getString("content"))

                server.fenced = true
                // With fenced replies switched on and a base URL ending in a slash, the reply
                // still parses.
                val socratic = OpenAiCompatibleStudyCompanionApi(AiRemoteConfiguration("${server.baseUrl}/", "deepseek-chat", "sk-test", "socratic"))
                val fenced = socratic.respond(AiWrongReviewRequest("四级核心", wrong))
                assertEquals(AiCompanionReply("苏格拉底式 · wrong_word_memory", "• abandon — 放弃\n• brisk — 轻快的", REVIEW_WRONGS), fenced)

                val refused = runCatching {
                    OpenAiCompatibleStudyCompanionApi(AiRemoteConfiguration(server.baseUrl, "deepseek-chat", "sk-other")).respond(plan)
                }.exceptionOrNull()
                // A key the stub does not accept gives HTTP 401, and the server's own error text
                // is carried into the exception message.
                assertEquals("AI 服务返回错误（HTTP 401）：Authentication Fails, your api key is invalid", refused?.message)
            } finally {
                HttpsURLConnection.setDefaultSSLSocketFactory(systemDefault)
            }
        }
    }
}
