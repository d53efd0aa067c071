/*
 * Holds the outcome of one review: level, interval, and the next due date.
 */
package io.torvoza.app.domain.study

data class ReviewDecision(
    val level: Int,
    val intervalDays: Int,
    val dueDate: String,
)
