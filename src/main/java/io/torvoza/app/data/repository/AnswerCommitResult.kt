package io.torvoza.app.data.repository

/**
 * duplicate is true when the attempt had been committed before; studyEventId is the attempt id.
 */
data class AnswerCommitResult(
    val committed: Boolean,
    val duplicate: Boolean,
    val studyEventId: String,
)
