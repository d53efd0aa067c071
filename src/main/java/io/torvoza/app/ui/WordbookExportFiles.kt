package io.torvoza.app.ui

import android.content.Context
import android.net.Uri
import io.torvoza.app.TorvoZaViewModel
import io.torvoza.app.data.export.WordbookExportCodec
import io.torvoza.app.data.export.WordbookExportFormat
import io.torvoza.app.data.export.WordbookPdfExporter
import io.torvoza.app.data.repository.WordbookExportData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes one wordbook to the document the user created, in the chosen format. */
internal suspend fun exportWordbookFile(context: Context, uri: Uri, vm: TorvoZaViewModel, wordbookId: String, format: WordbookExportFormat) {
    writeExport(context, uri, vm, format) { vm.wordbookExportData(wordbookId) }
}

/** Writes the wrong book, of the current wordbook or of all books. */
internal suspend fun exportWrongBookFile(context: Context, uri: Uri, vm: TorvoZaViewModel, allBooks: Boolean, format: WordbookExportFormat) {
    writeExport(context, uri, vm, format) { vm.wrongBookExportData(allBooks) }
}

/** Writes the empty .xlsx template whose header row the importer reads. */
internal suspend fun exportWordbookTemplate(context: Context, uri: Uri, vm: TorvoZaViewModel) {
    runCatching { write(context, uri, WordbookExportCodec.templateXlsx()) }
        .onSuccess { vm.reportNotice("模板已保存") }
        .onFailure { vm.reportNotice("模板保存失败：${it.message}") }
}

private suspend fun writeExport(
    context: Context,
    uri: Uri,
    vm: TorvoZaViewModel,
    format: WordbookExportFormat,
    data: suspend () -> WordbookExportData,
) {
    runCatching {
        val export = data()
        val bytes = withContext(Dispatchers.Default) {
            when (format) {
                WordbookExportFormat.CSV -> WordbookExportCodec.csv(export)
                WordbookExportFormat.XLSX -> WordbookExportCodec.xlsx(export)
                WordbookExportFormat.PDF -> WordbookPdfExporter.encode(export)
            }
        }
        write(context, uri, bytes)
        export
    }
        .onSuccess { vm.reportNotice("已导出 ${it.name}（${format.label}，${it.entries.size} 条）") }
        .onFailure { vm.reportNotice("导出失败：${it.message}") }
}

private suspend fun write(context: Context, uri: Uri, bytes: ByteArray) = withContext(Dispatchers.IO) {
    (context.contentResolver.openOutputStream(uri, "wt") ?: error("无法写入文件")).use { it.write(bytes) }
}
