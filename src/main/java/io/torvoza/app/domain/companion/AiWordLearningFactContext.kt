package io.torvoza.app.domain.companion

/**
 * lastAnsweredAt is epoch milliseconds.
 */
data class AiWordLearningFactContext(
    val word: String,
    val meaning: String,
    val wordbookName: String,
    val answerCount: Int,
    val wrongCount: Int,
    val lastAnsweredAt: Long,
)
