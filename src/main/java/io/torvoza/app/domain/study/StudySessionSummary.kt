/*
 * Holds per-session answer counts, recall counts and response timing, and derives whole-number
 * percentages and averages from them.
 */
package io.torvoza.app.domain.study

data class StudySessionSummary(
    val answers: Int = 0,
    val correct: Int = 0,
    val wrong: Int = 0,
    val newWords: Int = 0,
    val reviews: Int = 0,
    val retries: Int = 0,
    val free: Int = 0,
    val strongRecalls: Int = 0,
    val hesitantRecalls: Int = 0,
    val missedRecalls: Int = 0,
    val responseTimeTotalMs: Long = 0,
    val timedAnswers: Int = 0,
    val challengingWords: List<StudyRecallWord> = emptyList()
) {
    /**
     * Integer division truncates, so 2 correct out of 3 answers gives 66.
     */
    val accuracy: Int
        get() = if (answers == 0) 0 else correct * 100 / answers

    /**
     * Truncates twice: 2500 ms over 1 timed answer gives 2.
     */
    val averageResponseSeconds: Int
        get() = if (timedAnswers == 0) 0 else (responseTimeTotalMs / timedAnswers / 1000).toInt()
}
