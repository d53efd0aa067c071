package io.torvoza.app.data.repository

/**
 * One word as typed or read from an import file, before it gets a wordbook and an id. A blank or
 * missing phonetic or example is stored as null.
 */
data class WordImportEntry(
    val word: String,
    val meaning: String,
    val phonetic: String? = null,
    val example: String? = null,
)
