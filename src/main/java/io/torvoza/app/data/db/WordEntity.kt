package io.torvoza.app.data.db

import androidx.room.Entity
import androidx.room.Index

/**
 * One word inside a wordbook, identified by [wordbookId] and [wordId].
 * Composite key: the same wordId may repeat in other wordbooks but is unique within one wordbook.
 */
@Entity(
    tableName = "words",
    primaryKeys = ["wordbookId", "wordId"],
    indices = [
        Index("spelling"),
        Index(value = ["wordbookId", "normalizedSpelling"], unique = true),
    ],
)
data class WordEntity(
    val wordbookId: String,
    val wordId: Int,
    val spelling: String,
    val phonetic: String?,
    val meaning: String,
    val example: String?,
    /**
     * Normalized form of [spelling]; defaults to [normalizeWordSpelling] applied to it.
     */
    val normalizedSpelling: String? = normalizeWordSpelling(spelling),
)
