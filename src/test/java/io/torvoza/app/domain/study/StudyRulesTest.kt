package io.torvoza.app.domain.study

import io.torvoza.app.data.db.ReviewStateEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StudyRulesTest {
    private fun state(level: Int, lastDate: String? = "2026-01-01") =
        ReviewStateEntity("b", 1, level, ReviewScheduler.intervals[level], "2026-01-05", 3, 1, 0L, lastDate)

    @Test
    fun reviewSchedulerClimbsDropsAndCapsLevels() {
        assertEquals(ReviewDecision(0, 1, "2026-03-02"), ReviewScheduler.afterAnswer(null, true, "2026-03-01"))
        assertEquals(ReviewDecision(3, 14, "2026-03-15"), ReviewScheduler.afterAnswer(state(2), true, "2026-03-01"))
        assertEquals(ReviewDecision(5, 60, "2026-04-30"), ReviewScheduler.afterAnswer(state(5), true, "2026-03-01"))
        assertEquals(ReviewDecision(2, 1, "2026-03-02"), ReviewScheduler.afterAnswer(state(4), false, "2026-03-01"))
        assertEquals(ReviewDecision(0, 1, "2026-03-02"), ReviewScheduler.afterAnswer(state(1), false, "2026-03-01"))
        // a second correct answer on the same day keeps the stored state
        assertEquals(ReviewDecision(2, 7, "2026-01-05"), ReviewScheduler.afterAnswer(state(2), true, "2026-01-01"))
    }

    @Test
    fun answerFlowWaitsForWrongAnswersAndClampsFeedback() {
        val fast = StudyAnswerFlow.afterSelection(correct = true, feedbackMs = 100L)
        assertEquals(StudyPhase.ANSWER_FEEDBACK_CORRECT, fast.phase)
        assertTrue(fast.autoAdvance)
        assertEquals(500L, fast.feedbackMs)
        assertEquals(5_000L, StudyAnswerFlow.afterSelection(true, 9_000L).feedbackMs)
        val manual = StudyAnswerFlow.afterSelection(correct = true, feedbackMs = 1_000L, manualContinue = true)
        assertFalse(manual.autoAdvance)
        assertEquals(0L, manual.feedbackMs)
        val wrong = StudyAnswerFlow.afterSelection(correct = false)
        assertEquals(StudyPhase.ANSWER_FEEDBACK_WRONG, wrong.phase)
        assertFalse(wrong.autoAdvance)
    }

    @Test
    fun summaryTruncatesAccuracyAndResponseTime() {
        assertEquals(66, StudySessionSummary(answers = 3, correct = 2).accuracy)
        assertEquals(0, StudySessionSummary().accuracy)
        assertEquals(2, StudySessionSummary(responseTimeTotalMs = 2_500L, timedAnswers = 1).averageResponseSeconds)
        assertEquals(0, StudySessionSummary().averageResponseSeconds)
    }

    @Test
    fun responseTimerCountsOnlyVisibleTime() {
        var now = 1_000L
        val timer = StudyResponseTimer { now }
        assertNull(timer.elapsedMs())
        timer.setVisible(true)
        timer.startQuestion()
        now += 400
        timer.setVisible(false)
        now += 10_000
        timer.setVisible(true)
        now += 100
        assertEquals(500L, timer.elapsedMs())
        timer.clear()
        assertNull(timer.elapsedMs())
    }
}
