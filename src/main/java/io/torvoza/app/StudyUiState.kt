/*
 * Holds one immutable snapshot of the study screen, so each change is made by copying it with new
 * field values.
 */
package io.torvoza.app

import io.torvoza.app.domain.study.RecallSignal
import io.torvoza.app.domain.study.StudyPhase
import io.torvoza.app.domain.study.StudyQuestion
import io.torvoza.app.domain.study.StudySessionSummary

/**
 * The defaults describe the screen before a question arrives: the LOADING_NEXT phase, no question,
 * zero index and total, empty spelling input, source HOME and an empty summary.
 */
data class StudyUiState(
    val phase: StudyPhase = StudyPhase.LOADING_NEXT,
    val question: StudyQuestion? = null,
    val index: Int = 0,
    val total: Int = 0,
    val selectedMeaning: String? = null,
    val responseTimeMs: Long? = null,
    val recallSignal: RecallSignal? = null,
    val previousAnswer: StudyAnswerBanner? = null,
    val uncertainMarked: Boolean = false,
    val spellingInput: String = "",
    val spellingError: Boolean = false,
    val source: String = StudySource.HOME,
    val persistenceError: String? = null,
    val lastError: String? = null,
    val summary: StudySessionSummary = StudySessionSummary(),
    val manualContinueCorrect: Boolean = false,
)
