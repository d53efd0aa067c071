package io.torvoza.app.data.repository

/**
 * One card of a stored study session: the word and the StudyCandidateType name it was queued as.
 */
data class ActiveStudySessionCard(
    val wordId: Int,
    val type: String,
)
