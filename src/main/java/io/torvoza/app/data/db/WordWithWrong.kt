/*
 * Flat record pairing a word with its wordbook name and wrong-answer tally.
 */
package io.torvoza.app.data.db

data class WordWithWrong(
    val wordbookId: String,
    val wordbookName: String,
    val wordId: Int,
    val spelling: String,
    val meaning: String,
    val wrongCount: Int,
    val lastWrongAt: Long,
    val correctStreak: Int = 0,
)
