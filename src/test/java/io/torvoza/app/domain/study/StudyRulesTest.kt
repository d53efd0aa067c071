/*
 * Unit tests for the study rules, run on plain objects without Android. They cover review
 * scheduling, answer feedback timing, session summaries, the visible-time response timer,
 * multiple-choice question building, quota and selection limits, stable new-word order and session
 * recovery from stored answer events. Each test builds its inputs with small helpers and checks
 * exact results, so the expected values also serve as worked examples of each rule.
 */
package io.torvoza.app.domain.study

import io.torvoza.app.data.db.ReviewStateEntity
import io.torvoza.app.data.db.StudyEventEntity
import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.repository.ActiveStudySession
import io.torvoza.app.data.repository.ActiveStudySessionCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class StudyRulesTest {
    /**
     * Builds a stored review state at the given level, taking its interval from the scheduler's
     * own table and using a fixed due day. The last-review day defaults to the day that the
     * same-day case below answers on.
     */
    private fun state(level: Int, lastDate: String? = "2026-01-01") =
        ReviewStateEntity("b", 1, level, ReviewScheduler.intervals[level], "2026-01-05", 3, 1, 0L, lastDate)

    @Test
    fun reviewSchedulerClimbsDropsAndCapsLevels() {
        // With no stored state, a correct answer starts the word at level 0 with a 1-day interval,
        // due the next day.
        assertEquals(ReviewDecision(0, 1, "2026-03-02"), ReviewScheduler.afterAnswer(null, true, "2026-03-01"))
        // Level 2 answered correctly climbs to level 3, whose interval is 14 days, so the due day
        // is 14 days after the answer day.
        assertEquals(ReviewDecision(3, 14, "2026-03-15"), ReviewScheduler.afterAnswer(state(2), true, "2026-03-01"))
        // Level 5 is the top: a correct answer keeps the word at 5 with its 60-day interval.
        assertEquals(ReviewDecision(5, 60, "2026-04-30"), ReviewScheduler.afterAnswer(state(5), true, "2026-03-01"))
        // A wrong answer drops two levels, here from 4 to 2, and resets the interval to 1 day.
        assertEquals(ReviewDecision(2, 1, "2026-03-02"), ReviewScheduler.afterAnswer(state(4), false, "2026-03-01"))
        // From level 1, the two-level drop stops at 0 rather than going negative.
        assertEquals(ReviewDecision(0, 1, "2026-03-02"), ReviewScheduler.afterAnswer(state(1), false, "2026-03-01"))
        // a second correct answer on the same day keeps the stored state
        assertEquals(ReviewDecision(2, 7, "2026-01-05"), ReviewScheduler.afterAnswer(state(2), true, "2026-01-01"))
    }

    @Test
    fun answerFlowWaitsForWrongAnswersAndClampsFeedback() {
        // A 100 ms request is raised to 500 ms, and the 9 000 ms request below is cut to 5 000 ms,
        // so the pause always stays within 500 to 5 000 ms.
        val fast = StudyAnswerFlow.afterSelection(correct = true, feedbackMs = 100L)
        assertEquals(StudyPhase.ANSWER_FEEDBACK_CORRECT, fast.phase)
        assertTrue(fast.autoAdvance)
        assertEquals(500L, fast.feedbackMs)
        assertEquals(5_000L, StudyAnswerFlow.afterSelection(true, 9_000L).feedbackMs)
        // With manual continue, a correct answer waits for the user: it does not auto-advance and
        // gets no feedback delay.
        val manual = StudyAnswerFlow.afterSelection(correct = true, feedbackMs = 1_000L, manualContinue = true)
        assertFalse(manual.autoAdvance)
        assertEquals(0L, manual.feedbackMs)
        // A wrong answer never advances by itself.
        val wrong = StudyAnswerFlow.afterSelection(correct = false)
        assertEquals(StudyPhase.ANSWER_FEEDBACK_WRONG, wrong.phase)
        assertFalse(wrong.autoAdvance)
    }

    @Test
    fun summaryTruncatesAccuracyAndResponseTime() {
        // Accuracy is truncated, not rounded: 2 of 3 is 66.7 % and reports 66. With no answers it
        // reports 0 instead of dividing by zero.
        assertEquals(66, StudySessionSummary(answers = 3, correct = 2).accuracy)
        assertEquals(0, StudySessionSummary().accuracy)
        // 2 500 ms over one timed answer gives 2.5 s, which is truncated to 2.
        assertEquals(2, StudySessionSummary(responseTimeTotalMs = 2_500L, timedAnswers = 1).averageResponseSeconds)
        assertEquals(0, StudySessionSummary().averageResponseSeconds)
    }

    @Test
    fun responseTimerCountsOnlyVisibleTime() {
        // The timer reads time through the lambda, so the test moves this variable instead of
        // waiting.
        var now = 1_000L
        val timer = StudyResponseTimer { now }
        // Before a question starts, there is no elapsed time to report.
        assertNull(timer.elapsedMs())
        timer.setVisible(true)
        timer.startQuestion()
        now += 400
        timer.setVisible(false)
        now += 10_000
        timer.setVisible(true)
        now += 100
        // 400 ms visible plus 100 ms visible makes 500 ms; the 10 000 ms hidden in between are not
        // counted.
        assertEquals(500L, timer.elapsedMs())
        // Clearing returns the timer to its no-question state.
        timer.clear()
        assertNull(timer.elapsedMs())
    }

    /**
     * Each word is spelled "w" plus its id, carries the given meaning, and belongs to book "b"
     * unless another book is given.
     */
    private fun word(id: Int, meaning: String, book: String = "b") = WordEntity(book, id, "w$id", null, meaning, null)

    @Test
    fun engineBuildsFourOptionQuestionsAndAdvancesToTheEnd() {
        // Five cards: four nouns and one verb, with word ids 1 to 5 in list order.
        val cards = listOf("n. 苹果", "n. 香蕉", "n. 桌子", "n. 椅子", "v. 跑").mapIndexed { i, m -> word(i + 1, m) }
        // The type map is keyed by word id. Id 2 is the second card, which questionAt(1) reports
        // as a review, while cards missing from the map count as new.
        val engine = StudyEngine(cards, mapOf(2 to StudyCandidateType.REVIEW), sessionId = "s")
        val first = engine.question()!!
        // The four options are distinct and include the first card's own meaning.
        assertEquals(4, first.options.distinct().size)
        assertTrue("n. 苹果" in first.options)
        // nouns outrank the verb as distractors for a noun
        assertFalse("v. 跑" in first.options)
        // Attempt ids join the session id and the card index.
        assertEquals("s:0", first.attemptId)
        assertEquals(StudyCandidateType.NEW, first.candidateType)
        // A second engine over the same cards and session builds an equal question, so option
        // choice repeats across instances.
        assertEquals(first, StudyEngine(cards, sessionId = "s").question())
        // advance returns false once there is no next card, leaving the index on the last of the
        // five cards.
        while (engine.advance()) Unit
        assertEquals(4, engine.index)
        assertEquals(StudyCandidateType.REVIEW, engine.questionAt(1)!!.candidateType)
        // An index past the last card gives null rather than throwing.
        assertNull(engine.questionAt(5))
        val restored = listOf("v. 跑", "n. 香蕉", "n. 苹果", "n. 椅子")
        // Restored options are used in their stored order instead of being rebuilt.
        assertEquals(restored, StudyEngine(cards, sessionId = "s", initialIndex = 1, restoredOptions = restored).question()!!.options)
        // Three cards give only three meanings, too few for four distinct options, so the engine
        // throws.
        assertThrows(IllegalStateException::class.java) { StudyEngine(cards.take(3)).question() }
    }

    @Test
    fun quotaAndSelectionPoliciesKeepTheirLimits() {
        // The expected quota fits 10 − 12 floored at 0 reviews, and 20 − 5 = 15 new words.
        assertEquals(DailyStudyQuota(review = 0, new = 15), DailyStudyQuota.remaining(10, 20, 12, 5))
        val review = (1..4).map { word(it, "r$it") }
        // Words 1 and 2 appear in both lists, and word 1 is also excluded.
        val new = listOf(word(1, "r1"), word(2, "r2")) + (5..9).map { word(it, "n$it") }
        val picked = StudySelectionPolicy.select(review, new, reviewLimit = 2, newLimit = 3, excludedWordIds = setOf(1))
        // Reviews come first: 2 and 3, since 1 is excluded. New words then skip 1 (excluded) and 2
        // (already picked as a review), giving 5, 6 and 7 up to the limit of 3.
        assertEquals(listOf(2, 3, 5, 6, 7), picked.map { it.word.wordId })
        assertEquals(listOf(StudyCandidateType.REVIEW, StudyCandidateType.REVIEW), picked.take(2).map { it.type })
        assertEquals(StudyCandidateType.NEW, picked.last().type)
        // A negative review limit and a zero new limit pick nothing at all.
        assertTrue(StudySelectionPolicy.select(review, new, -1, 0).isEmpty())

        val low = LowEnergySelectionPolicy.select(listOf(word(1, "a"), word(2, "b")), review, limit = 10, previousLowEnergySessions = 1)
        // Retry words come first, here in the order 2 then 1. They are not repeated among the
        // reviews, of which only word 4 follows.
        assertEquals(listOf(2, 1, 4), low.map { it.word.wordId })
        assertEquals(listOf(StudyCandidateType.RETRY, StudyCandidateType.RETRY, StudyCandidateType.REVIEW), low.map { it.type })

        // A wrong answer counts as missed however fast it was.
        assertEquals(RecallSignal.MISSED, RecallSignalPolicy.classify(false, 500L))
        // 3 000 ms still counts as strong and one millisecond more as hesitant, so the boundary is
        // inclusive.
        assertEquals(RecallSignal.STRONG, RecallSignalPolicy.classify(true, 3_000L))
        assertEquals(RecallSignal.HESITANT, RecallSignalPolicy.classify(true, 3_001L))
    }

    @Test
    fun newWordOrderIsStablePerBook() {
        val words = (1..30).map { word(it, "m$it") }
        // The order must not depend on input order, must keep the other words' relative order when
        // one word is removed, and must change with the book id.
        val order = StableNewOrder.order(words, "b")
        assertEquals(order, StableNewOrder.order(words.reversed(), "b"))
        assertEquals(order - words[9], StableNewOrder.order(words - words[9], "b"))
        assertFalse(order == StableNewOrder.order(words, "other"))
    }

    @Test
    fun recoverySkipsAnsweredCardsAndCountsTheirEvents() {
        // Session "s" in book "b" holds three new cards, word ids 1 to 3, starting at index 0.
        val session = ActiveStudySession("s", "home", "b", null, "2026-03-01", 0, (1..3).map { ActiveStudySessionCard(it, "NEW") })
        fun event(attempt: String, word: Int, correct: Boolean, mode: String, book: String = "b") =
            StudyEventEntity(attemptId = attempt, wordbookId = book, wordId = word, answeredAt = 0L, isCorrect = correct, isNew = false, mode = mode)
        // Attempt s:1 has a wrong event and then a correct one. Attempt s:2 has one event from
        // another book and one for word 9, which is not the card's word.
        val events = listOf(
            event("s:0", 1, true, "new_word"),
            event("s:1", 2, false, "scheduled_review"),
            event("s:1", 2, true, "scheduled_review"),
            event("s:2", 3, true, "free_study", book = "other"),
            event("s:2", 9, true, "free_study"),
        )
        val recovered = StudySessionRecovery.recover(session, events)
        // Cards 0 and 1 count as answered. Neither s:2 event matches card 2's word and book, so
        // recovery resumes at index 2.
        assertEquals(2, recovered.currentIndex)
        assertFalse(recovered.isCompleted)
        // Only the first event of each attempt counts, so s:1 adds one wrong answer and no second
        // correct one. The new_word mode counts as a new word, and scheduled_review counts as a
        // review.
        assertEquals(StudySessionSummary(answers = 2, correct = 1, wrong = 1, newWords = 1, reviews = 1), recovered.summary)
        // With a matching event for card 2, all three cards are answered and the session is
        // completed.
        val done = StudySessionRecovery.recover(session, events + event("s:2", 3, true, "free_study"))
        assertEquals(3, done.currentIndex)
        assertTrue(done.isCompleted)
    }
}
