package io.torvoza.app.data.db

/**
 * The counts of one local day, named as in [StudyCounts]; date is ISO yyyy-MM-dd.
 */
data class StudyDaySummary(
    val date: String,
    val answers: Int,
    val correct: Int,
    val wrong: Int,
    val newAnswers: Int,
    val reviewAnswers: Int,
    val retryAnswers: Int,
)
