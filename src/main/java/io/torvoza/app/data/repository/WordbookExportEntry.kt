/*
 * One exported word row; optional fields default to null, and wrongCount defaults to zero.
 */
package io.torvoza.app.data.repository

data class WordbookExportEntry(
    val word: String,
    val meaning: String,
    val phonetic: String? = null,
    val example: String? = null,
    val wrongCount: Int = 0,
    val wordbookName: String? = null,
    val lastWrongDate: String? = null,
)
