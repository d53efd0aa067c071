package io.torvoza.app.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private suspend fun deleteWordAction(
    onDelete: suspend () -> Unit,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    deleting: MutableState<Boolean>,
) {
    try {
        onDelete()
        // Dismissed only after the delete returns without throwing.
        onDismiss()
    } catch (cause: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing as a delete error.
        throw cause
    } catch (exception: Exception) {
        error.value = exception.message ?: "删除失败，请重试"
    } finally {
        deleting.value = false
    }
}
