/*
 * Identifies a word by its text, meaning and wordbook name.
 */
package io.torvoza.app.domain.companion

data class AiLearningFlagContext(
    val word: String,
    val meaning: String,
    val wordbookName: String,
)
