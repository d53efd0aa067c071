package io.torvoza.app.domain.companion

/**
 * current marks the wordbook being studied; taskEnabled, whether it feeds the daily task.
 */
data class AiWordbookProgressContext(
    val name: String,
    val wordCount: Int,
    val learnedCount: Int,
    val dueCount: Int,
    val unresolvedWrong: Int,
    val current: Boolean,
    val taskEnabled: Boolean,
)
