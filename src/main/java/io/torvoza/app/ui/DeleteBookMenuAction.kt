/*
 * Sets deleteId to the captured wordbook's id when invoked; its body matches DeleteBookAction line
 * for line.
 */
package io.torvoza.app.ui

import androidx.compose.runtime.MutableState

import io.torvoza.app.data.db.WordbookSummary

internal class DeleteBookMenuAction(
    private val book: WordbookSummary,
    private val deleteId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        deleteId.value = book.id
    }
}
