package io.torvoza.app.domain.study

import io.torvoza.app.data.db.WordEntity

/**
 * A word queued for a study session, with the reason it was queued.
 */
data class StudyCandidate(
    val word: WordEntity,
    val type: StudyCandidateType,
)
