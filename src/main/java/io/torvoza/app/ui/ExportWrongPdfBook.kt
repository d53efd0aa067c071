/*
 * Runs the wrong-book export as PDF, passing the same inputs as the CSV and XLSX variants to
 * exportWrongBookFile.
 */
package io.torvoza.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import io.torvoza.app.TorvoZaViewModel
import io.torvoza.app.data.export.WordbookExportFormat

internal suspend fun exportWrongPdfBook(
    context: Context,
    uri: Uri,
    model: TorvoZaViewModel,
    exportAllBooks: MutableState<Boolean>,
) {
    // The toggle's current value is captured here, and later changes to exportAllBooks do not
    // reach this export.
    val allBooks = exportAllBooks.value
    exportWrongBookFile(context, uri, model, allBooks, WordbookExportFormat.PDF)
}
