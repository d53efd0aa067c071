/*
 * Bundles a name with export entries; the kind defaults to a plain wordbook.
 */
package io.torvoza.app.data.repository

data class WordbookExportData(
    val name: String,
    val entries: List<WordbookExportEntry>,
    val kind: WordbookExportKind = WordbookExportKind.WORDBOOK,
)
