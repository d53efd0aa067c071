package io.torvoza.app.domain.study

/**
 * What follows a chosen option: the feedback phase, and whether and after how long it advances.
 */
data class AnswerSelectionTransition(
    val phase: StudyPhase,
    val autoAdvance: Boolean,
    val feedbackMs: Long,
)
