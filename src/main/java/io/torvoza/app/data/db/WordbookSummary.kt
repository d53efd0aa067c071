package io.torvoza.app.data.db

/**
 * One wordbook with its counts for the wordbook list; current marks the selected wordbook.
 */
data class WordbookSummary(
    val id: String,
    val name: String,
    val builtIn: Boolean,
    val wordCount: Int,
    val current: Boolean,
    val archived: Boolean,
    val taskEnabled: Boolean,
    val learnedCount: Int,
    val wrongCount: Int,
    val dueCount: Int,
)
