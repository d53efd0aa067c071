package io.torvoza.app.domain.study

/**
 * Where a stored session resumes, whether every card is already answered, and the counts rebuilt
 * from its events.
 */
data class RecoveredStudySession(
    val currentIndex: Int,
    val isCompleted: Boolean,
    val summary: StudySessionSummary,
)
