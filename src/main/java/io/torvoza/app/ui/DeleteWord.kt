/*
 * Runs a suspending delete, dismisses only on success, reports failures through onError, and
 * always calls onFinished.
 */
package io.torvoza.app.ui

import java.util.concurrent.CancellationException

internal suspend fun deleteWord(
    onDelete: suspend () -> Unit,
    onDismiss: () -> Unit,
    onError: (String) -> Unit,
    onFinished: () -> Unit,
) {
    try {
        onDelete()
        onDismiss()
    } catch (cause: CancellationException) {
        // Rethrown so coroutine cancellation keeps propagating instead of being reported as a
        // failed delete.
        throw cause
    } catch (exception: Exception) {
        onError(exception.message ?: "删除失败，请重试")
    } finally {
        onFinished()
    }
}
