/*
 * Word text fields plus its wrong count; phonetic and example may be null.
 */
package io.torvoza.app.data.db

data class WordWithWrongCount(
    val wordbookId: String,
    val wordId: Int,
    val spelling: String,
    val phonetic: String?,
    val meaning: String,
    val example: String?,
    val wrongCount: Int,
)
