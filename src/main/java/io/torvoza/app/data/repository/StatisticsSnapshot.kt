package io.torvoza.app.data.repository

import io.torvoza.app.data.db.StudyCounts
import io.torvoza.app.data.db.StudyDaySummary

/**
 * Counts over a date range, with one summary per day that has answers, oldest first.
 */
data class StatisticsSnapshot(
    val counts: StudyCounts = StudyCounts(),
    val days: List<StudyDaySummary> = emptyList(),
)
