/*
 * Stores the captured wordbook's id in shared Compose state each time it is invoked, as a
 * no-argument callback.
 */
package io.torvoza.app.ui

import androidx.compose.runtime.MutableState

import io.torvoza.app.data.db.WordbookSummary

internal class AddWordBookAction(
    private val book: WordbookSummary,
    private val addWordBookId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        addWordBookId.value = book.id
    }
}
