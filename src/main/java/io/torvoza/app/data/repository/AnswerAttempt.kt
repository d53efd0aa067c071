package io.torvoza.app.data.repository

import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.domain.study.StudyCandidateType

/**
 * One answer to commit. attemptId is "sessionId:cardIndex", so committing it twice is seen as a
 * duplicate; localDate is the ISO yyyy-MM-dd day the answer counts for.
 */
data class AnswerAttempt(
    val attemptId: String,
    val word: WordEntity,
    val candidateType: StudyCandidateType,
    val correct: Boolean,
    val mode: String,
    val answeredAt: Long,
    val localDate: String,
)
