package io.torvoza.app.data.db

/**
 * Answer counts over a span of time; not a Room table. newAnswers, reviewAnswers and retryAnswers
 * may overlap, while correct plus wrong always equals answers.
 */
data class StudyCounts(
    val answers: Int = 0,
    val correct: Int = 0,
    val wrong: Int = 0,
    val newAnswers: Int = 0,
    val reviewAnswers: Int = 0,
    val retryAnswers: Int = 0,
    val activeDays: Int = 0,
)
