/*
 * Export formats, each with the file extension, MIME type and display label it uses.
 */
package io.torvoza.app.data.export

enum class WordbookExportFormat(
    val extension: String,
    val mimeType: String,
    val label: String,
) {
    CSV("csv", "text/csv", "CSV 表格"),
    XLSX("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "Excel 表格"),
    PDF("pdf", "application/pdf", "PDF 文档"),
}
