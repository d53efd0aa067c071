package io.torvoza.app.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private suspend fun saveWordAction(
    onSave: suspend (io.torvoza.app.data.repository.WordImportEntry) -> Unit,
    onDismiss: () -> Unit,
    spelling: MutableState<String>,
    meaning: MutableState<String>,
    phonetic: MutableState<String>,
    example: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        // Field values are read before suspending, so edits made during the save are not included.
        val entry = io.torvoza.app.data.repository.WordImportEntry(
            spelling = spelling.value,
            meaning = meaning.value,
            phonetic = phonetic.value,
            example = example.value,
        )
        onSave(entry)
        // The editor closes only after a successful save; on failure it stays open.
        onDismiss()
    } catch (cause: CancellationException) {
        // Rethrown so cancellation is not shown as a save error.
        throw cause
    } catch (exception: Exception) {
        error.value = exception.message ?: "保存失败，请重试"
    } finally {
        saving.value = false
    }
}
