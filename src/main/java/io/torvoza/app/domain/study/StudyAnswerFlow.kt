/*
 * Decides the study phase after an option is picked. Only correct answers may auto-advance.
 */
package io.torvoza.app.domain.study

object StudyAnswerFlow {
    const val CORRECT_FEEDBACK_MS = 1_000L

    fun afterSelection(
        correct: Boolean,
        feedbackMs: Long = CORRECT_FEEDBACK_MS,
        manualContinue: Boolean = false,
    ): AnswerSelectionTransition = if (correct) {
        // Auto-advance delay is clamped to 500–5000 ms, so 200 becomes 500. Manual continue
        // disables auto-advance and zeroes the delay.
        AnswerSelectionTransition(
            phase = StudyPhase.ANSWER_FEEDBACK_CORRECT,
            autoAdvance = !manualContinue,
            feedbackMs = if (manualContinue) 0L else feedbackMs.coerceIn(500L, 5_000L),
        )
    } else {
        // Wrong answers always wait for the user, with no timed delay.
        AnswerSelectionTransition(
            phase = StudyPhase.ANSWER_FEEDBACK_WRONG,
            autoAdvance = false,
            feedbackMs = 0L,
        )
    }
}
