/*
 * Flat row pairing a word's content and its wordbook's name with that word's two learning flags
 * and their nullable timestamps.
 */
package io.torvoza.app.data.db

data class LearningFlaggedWord(
    val wordbookId: String,
    val wordbookName: String,
    val wordId: Int,
    val spelling: String,
    val phonetic: String?,
    val meaning: String,
    val example: String?,
    val archived: Boolean,
    val uncertain: Boolean,
    val archivedAt: Long?,
    val uncertainAt: Long?,
)
