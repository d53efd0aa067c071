/*
 * Holds one generated question: the word, its options, its candidate type, and its attempt id.
 */
package io.torvoza.app.domain.study

import io.torvoza.app.data.db.WordEntity

data class StudyQuestion(
    val word: WordEntity,
    val options: List<String>,
    val candidateType: StudyCandidateType = StudyCandidateType.NEW,
    val attemptId: String = "",
)
