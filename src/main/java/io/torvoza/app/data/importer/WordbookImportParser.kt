package io.torvoza.app.data.importer

import io.torvoza.app.data.db.normalizeWordSpelling
import io.torvoza.app.data.repository.WordImportEntry

/**
 * Reads a chosen .xlsx or .csv file into the preview shown before import. The first non-blank row
 * is the header: word and meaning are required, phonetic and example are optional and any other
 * column (wrong_count of an export) is ignored, so exports, the template and wrong-book exports all
 * read back.
 */
object WordbookImportParser {
    /**
     * The wordbook is named after the file. An .xlsx is recognised by its zip signature and reads
     * its first sheet; anything else is read as UTF-8 CSV.
     */
    fun parse(fileName: String, bytes: ByteArray): ParsedWordbook {
        val name = fileName.substringBeforeLast('.').trim().ifBlank { "导入词书" }
        val xlsx = bytes.size > 1 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()
        val format = if (xlsx) "XLSX" else "CSV"
        val sheet = try {
            if (xlsx) WordbookXlsxCodec.decode(bytes).first() else ImportWorksheet(fileName, csvRows(String(bytes, Charsets.UTF_8)))
        } catch (e: Exception) {
            val issue = ImportIssue(ImportIssueSeverity.ERROR, fileName, message = "无法读取文件：${e.message ?: e.javaClass.simpleName}", suggestion = "请选择 Excel 或 CSV 表格")
            return ParsedWordbook(name, emptyList(), format, totalRows = 0, issues = listOf(issue))
        }
        val rows = sheet.rows.filter { row -> row.fields.any(String::isNotBlank) }
        val columns = rows.firstOrNull()?.fields.orEmpty().map { it.trim().lowercase() }
        val wordColumn = columns.indexOf("word")
        val meaningColumn = columns.indexOf("meaning")
        if (wordColumn < 0 || meaningColumn < 0) {
            val issue = ImportIssue(
                ImportIssueSeverity.ERROR,
                rows.firstOrNull()?.location ?: sheet.name,
                fieldName = if (wordColumn < 0) "word" else "meaning",
                message = "缺少表头：第一行需要 word 和 meaning 两列",
                suggestion = "下载模板，按 word、meaning、phonetic、example 填写",
            )
            return ParsedWordbook(name, emptyList(), format, totalRows = maxOf(rows.size - 1, 0), issues = listOf(issue))
        }
        val phoneticColumn = columns.indexOf("phonetic")
        val exampleColumn = columns.indexOf("example")
        val issues = mutableListOf<ImportIssue>()
        val seen = mutableMapOf<String, String>()
        val entries = mutableListOf<WordImportEntry>()
        rows.drop(1).forEach { row ->
            fun cell(index: Int) = row.fields.getOrNull(index)?.trim().orEmpty()
            val spelling = cell(wordColumn)
            val meaning = cell(meaningColumn)
            // Duplicates compare like the wordbook's unique spelling index; the first one is kept.
            val first = seen[normalizeWordSpelling(spelling)]
            when {
                spelling.isEmpty() -> issues += ImportIssue(ImportIssueSeverity.ERROR, row.location, "word", "单词为空", "填写单词，或删除这一行")
                meaning.isEmpty() -> issues += ImportIssue(ImportIssueSeverity.ERROR, row.location, "meaning", "「$spelling」没有释义", "填写释义，或删除这一行")
                first != null -> issues += ImportIssue(ImportIssueSeverity.WARNING, row.location, "word", "「$spelling」与${first}重复，将跳过这一行")
                else -> {
                    seen[normalizeWordSpelling(spelling)] = row.location
                    entries += WordImportEntry(spelling, meaning, cell(phoneticColumn).ifEmpty { null }, cell(exampleColumn).ifEmpty { null })
                }
            }
        }
        return ParsedWordbook(name, entries, format, totalRows = rows.size - 1, issues = issues)
    }

    /**
     * RFC 4180 fields: a quoted field may hold commas, doubled quotes and line breaks. Rows end at
     * LF or CRLF, and a row's location is the line it starts on.
     */
    private fun csvRows(text: String): List<ImportTableRow> {
        val body = text.removePrefix("\ufeff")
        val rows = mutableListOf<ImportTableRow>()
        var fields = mutableListOf<String>()
        val field = StringBuilder()
        var quoted = false
        var line = 1
        var rowLine = 1
        var index = 0
        while (index < body.length) {
            val character = body[index]
            if (quoted) {
                if (character == '"' && body.getOrNull(index + 1) == '"') {
                    field.append('"')
                    index++
                } else if (character == '"') {
                    quoted = false
                } else {
                    if (character == '\n') line++
                    field.append(character)
                }
            } else when (character) {
                '"' -> if (field.isEmpty()) quoted = true else field.append(character)
                ',' -> { fields += field.toString(); field.clear() }
                '\r', '\n' -> {
                    if (character == '\r' && body.getOrNull(index + 1) == '\n') index++
                    fields += field.toString()
                    field.clear()
                    rows += ImportTableRow("第 $rowLine 行", fields)
                    fields = mutableListOf()
                    line++
                    rowLine = line
                }
                else -> field.append(character)
            }
            index++
        }
        if (field.isNotEmpty() || fields.isNotEmpty()) {
            fields += field.toString()
            rows += ImportTableRow("第 $rowLine 行", fields)
        }
        return rows
    }
}
