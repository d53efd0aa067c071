/*
 * Computes the next review level, interval and due date after each answer, using a fixed ladder of
 * day intervals indexed by level. The local date must be an ISO date string that LocalDate.parse
 * accepts, because the due date is that date plus the interval.
 */
package io.torvoza.app.domain.study

import io.torvoza.app.data.db.ReviewStateEntity
import java.time.LocalDate

object ReviewScheduler {
    val intervals = listOf(1, 3, 7, 14, 30, 60)

    fun afterAnswer(current: ReviewStateEntity?, correct: Boolean, localDate: String): ReviewDecision {
        // A second correct answer on the same local date repeats the stored decision, so the level
        // cannot climb more than once per day.
        if (correct && current?.lastReviewLocalDate == localDate) {
            return ReviewDecision(current.level, current.intervalDays, current.dueDate)
        }
        val nextLevel = if (correct) {
            // A correct answer raises the level by one, capped at 5, and a first-ever answer
            // starts at level 0. For example, level 2 becomes 3, giving a 14-day interval.
            current?.level?.let { (it.coerceIn(0, intervals.lastIndex) + 1).coerceIn(0, intervals.lastIndex) } ?: 0
        } else {
            ((current?.level ?: 0).coerceIn(0, intervals.lastIndex) - 2).coerceAtLeast(0)
        }
        val interval = if (correct) intervals[nextLevel] else 1
        return decision(nextLevel, interval, localDate)
    }

    private fun decision(level: Int, intervalDays: Int, localDate: String): ReviewDecision {
        val due = LocalDate.parse(localDate).plusDays(intervalDays.toLong()).toString()
        return ReviewDecision(level = level, intervalDays = intervalDays, dueDate = due)
    }
}
