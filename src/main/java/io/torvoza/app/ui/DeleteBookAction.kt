/*
 * Writes the captured wordbook's id into deleteId when invoked, so any composable reading that
 * state recomposes.
 */
package io.torvoza.app.ui

import androidx.compose.runtime.MutableState

import io.torvoza.app.data.db.WordbookSummary

internal class DeleteBookAction(
    private val book: WordbookSummary,
    private val deleteId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        deleteId.value = book.id
    }
}
