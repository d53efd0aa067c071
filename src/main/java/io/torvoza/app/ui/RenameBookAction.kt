/*
 * When invoked, copies the captured wordbook's id into renameId and its current name into
 * renameName, setting both states together.
 */
package io.torvoza.app.ui

import androidx.compose.runtime.MutableState

import io.torvoza.app.data.db.WordbookSummary

internal class RenameBookAction(
    private val book: WordbookSummary,
    private val renameId: MutableState<String?>,
    private val renameName: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        renameId.value = book.id
        renameName.value = book.name
    }
}
