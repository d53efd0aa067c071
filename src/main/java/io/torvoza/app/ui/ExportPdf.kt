/*
 * Writes one wordbook to the chosen Uri as a PDF by passing the book's id and the PDF format to
 * exportWordbookFile.
 */
package io.torvoza.app.ui

import android.content.Context
import android.net.Uri
import io.torvoza.app.TorvoZaViewModel
import io.torvoza.app.data.db.WordbookSummary
import io.torvoza.app.data.export.WordbookExportFormat

suspend fun exportPdf(
    context: Context,
    uri: Uri,
    model: TorvoZaViewModel,
    book: WordbookSummary

) {
    exportWordbookFile(context, uri, model, book.id, WordbookExportFormat.PDF)
}
