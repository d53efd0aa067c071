/*
 * Holds one in-progress study session as an immutable value: its card list, current position,
 * answer tallies and the options shown for the current question.
 */
package io.torvoza.app.data.repository

/**
 * Counters default to zero and options to empty, so a new session needs only its identifiers,
 * date, index and cards.
 */
data class ActiveStudySession(
    val sessionId: String,
    val source: String,
    val wordbookId: String,
    val targetDate: String?,
    val localDate: String,
    val index: Int,
    val cards: List<ActiveStudySessionCard>,
    val answers: Int = 0,
    val correct: Int = 0,
    val wrong: Int = 0,
    val newWords: Int = 0,
    val reviews: Int = 0,
    val retries: Int = 0,
    val free: Int = 0,
    val questionOptions: List<String> = emptyList(),
)
