/*
 * Puts the captured wordbook summary into exportDialogBook when invoked, overwriting whatever
 * value was there before.
 */
package io.torvoza.app.ui

import androidx.compose.runtime.MutableState

import io.torvoza.app.data.db.WordbookSummary

internal class ExportBookMenuAction(
    private val book: WordbookSummary,
    private val exportDialogBook: MutableState<WordbookSummary?>,
) : () -> Unit {
    override fun invoke() {
        exportDialogBook.value = book
    }
}
