/*
 * Runs the wrong-book export as CSV, handing the context, target Uri, model and all-books choice
 * to exportWrongBookFile.
 */
package io.torvoza.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import io.torvoza.app.TorvoZaViewModel
import io.torvoza.app.data.export.WordbookExportFormat

internal suspend fun exportWrongCsvBook(
    context: Context,
    uri: Uri,
    model: TorvoZaViewModel,
    exportAllBooks: MutableState<Boolean>,
) {
    // The toggle is read once before the suspend call, so flipping it mid-export leaves this run
    // unchanged.
    val allBooks = exportAllBooks.value
    exportWrongBookFile(context, uri, model, allBooks, WordbookExportFormat.CSV)
}
