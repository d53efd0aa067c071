/*
 * Stores the whole captured wordbook summary, not just its id, in exportDialogBook when invoked,
 * replacing any earlier value.
 */
package io.torvoza.app.ui

import androidx.compose.runtime.MutableState

import io.torvoza.app.data.db.WordbookSummary

internal class ExportBookAction(
    private val book: WordbookSummary,
    private val exportDialogBook: MutableState<WordbookSummary?>,
) : () -> Unit {
    override fun invoke() {
        exportDialogBook.value = book
    }
}
