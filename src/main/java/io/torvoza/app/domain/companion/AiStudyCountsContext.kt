package io.torvoza.app.domain.companion

/**
 * Answer counts over one time window; activeDays is the number of days with any answer.
 */
data class AiStudyCountsContext(
    val answers: Int,
    val correct: Int,
    val wrong: Int,
    val newAnswers: Int,
    val reviewAnswers: Int,
    val retryAnswers: Int,
    val activeDays: Int,
)
