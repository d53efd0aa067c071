/*
 * Exports a wordbook as CSV to the given Uri by passing its id and the CSV format to
 * exportWordbookFile, suspending until that returns.
 */
package io.torvoza.app.ui

import android.content.Context
import android.net.Uri

import io.torvoza.app.TorvoZaViewModel
import io.torvoza.app.data.db.WordbookSummary
import io.torvoza.app.data.export.WordbookExportFormat

internal suspend fun exportCsvWordbook(context: Context, uri: Uri, vm: TorvoZaViewModel, book: WordbookSummary) {
    exportWordbookFile(context, uri, vm, book.id, WordbookExportFormat.CSV)
}
