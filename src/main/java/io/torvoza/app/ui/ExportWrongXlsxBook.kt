/*
 * Runs the wrong-book export as XLSX, and differs from the CSV and PDF variants only in the format
 * it passes.
 */
package io.torvoza.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import io.torvoza.app.TorvoZaViewModel
import io.torvoza.app.data.export.WordbookExportFormat

internal suspend fun exportWrongXlsxBook(
    context: Context,
    uri: Uri,
    model: TorvoZaViewModel,
    exportAllBooks: MutableState<Boolean>,
) {
    // A plain Boolean is taken from the state before suspending, so this export keeps the choice
    // made at call time.
    val allBooks = exportAllBooks.value
    exportWrongBookFile(context, uri, model, allBooks, WordbookExportFormat.XLSX)
}
