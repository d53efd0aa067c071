/*
 * Turns wordbook export data into file bytes. CSV is built here as UTF-8 text. XLSX workbook and
 * template bytes come from WordbookXlsxCodec. The export kind picks both the CSV header and the
 * entry fields of each row, keeping columns aligned.
 */
package io.torvoza.app.data.export

import io.torvoza.app.data.importer.WordbookXlsxCodec
import io.torvoza.app.data.repository.WordbookExportData
import io.torvoza.app.data.repository.WordbookExportKind

object WordbookExportCodec {
    fun csv(data: WordbookExportData): ByteArray {
        val text = buildString {
            // A leading U+FEFF byte-order mark tags the text as UTF-8 for spreadsheet apps that
            // check for it.
            append('\ufeff')
            appendLine(
                when (data.kind) {
                    WordbookExportKind.WORDBOOK -> listOf("word", "meaning", "phonetic", "example", "wrong_count")
                    WordbookExportKind.WRONG_BOOK -> listOf("wordbook", "word", "meaning", "wrong_count", "last_wrong_date")
                }.joinToString(","),
            )
            // Null optional fields become empty cells; data cells are quoted, header names are
            // not.
            data.entries.forEach { entry ->
                val values = when (data.kind) {
                    WordbookExportKind.WORDBOOK -> listOf(
                        entry.word,
                        entry.meaning,
                        entry.phonetic.orEmpty(),
                        entry.example.orEmpty(),
                        entry.wrongCount.toString(),
                    )
                    WordbookExportKind.WRONG_BOOK -> listOf(
                        entry.wordbookName.orEmpty(),
                        entry.word,
                        entry.meaning,
                        entry.wrongCount.toString(),
                        entry.lastWrongDate.orEmpty(),
                    )
                }
                appendLine(values.joinToString(",", transform = ::csvCell))
            }
        }
        return text.toByteArray(Charsets.UTF_8)
    }

    fun xlsx(data: WordbookExportData): ByteArray = WordbookXlsxCodec.encodeWordbook(data)

    fun templateXlsx(): ByteArray = WordbookXlsxCodec.encodeTemplate()

    /**
     * Quoting keeps commas, quotes and line breaks inside one field; say "hi" becomes "say
     * ""hi""".
     */
    private fun csvCell(value: String): String = '"' + value.replace("\"", "\"\"") + '"'
}
