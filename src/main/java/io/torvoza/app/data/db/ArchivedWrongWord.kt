package io.torvoza.app.data.db

/**
 * A resolved wrong word: the fields of [WordWithWrong] plus why and when it was resolved.
 */
data class ArchivedWrongWord(
    val wordbookId: String,
    val wordbookName: String,
    val wordId: Int,
    val spelling: String,
    val meaning: String,
    val wrongCount: Int,
    val lastWrongAt: Long,
    val correctStreak: Int = 0,
    val resolutionReason: String?,
    val resolvedAt: Long?,
)
