package io.torvoza.app.data.db

/**
 * Answers given to one word, with its wordbook's name; not a Room table.
 */
data class WordLearningFact(
    val spelling: String,
    val meaning: String,
    val wordbookName: String,
    val answerCount: Int,
    val wrongCount: Int,
    val lastAnsweredAt: Long,
)
