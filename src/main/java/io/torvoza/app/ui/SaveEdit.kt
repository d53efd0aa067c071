/*
 * Packs the edited text fields into a WordImportEntry and saves it through a suspending callback;
 * onDismiss runs only after a successful save, while onFinished runs on every exit.
 */
package io.torvoza.app.ui

import io.torvoza.app.data.repository.WordImportEntry
import java.util.concurrent.CancellationException

internal suspend fun saveEdit(
    onSave: suspend (WordImportEntry) -> Unit,
    onDismiss: () -> Unit,
    spelling: String,
    meaning: String,
    phonetic: String,
    example: String,
    onError: (String) -> Unit,
    onFinished: () -> Unit,
) {
    try {
        val entry = WordImportEntry(
            word = spelling,
            meaning = meaning,
            phonetic = phonetic,
            example = example,
        )
        onSave(entry)
        onDismiss()
    } catch (cause: CancellationException) {
        // Rethrown so cancellation ends the coroutine rather than showing an error.
        throw cause
    } catch (exception: Exception) {
        // An exception with a null message gets a fixed retry prompt.
        onError(exception.message ?: "保存失败，请重试")
    } finally {
        onFinished()
    }
}
