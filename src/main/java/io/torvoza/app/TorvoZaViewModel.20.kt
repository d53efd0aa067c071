package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.repository.AnswerAttempt
import io.torvoza.app.data.repository.AnswerCommitResult
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.diagnostics.DiagnosticLogStore
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class TorvoZaViewModel internal constructor(
    application: Application,
    private val repository: TorvoZaRepository,
) : AndroidViewModel(application) {
    private val _study = MutableStateFlow(StudyUiState())
    private var currentAttempt: AnswerAttempt? = null
    private var currentCommit: Deferred<AnswerCommitResult>? = null
    private var currentResolution: Deferred<Unit>? = null

    // Waits for the pending commit; if it failed, commits the current attempt again and waits for that.
    private suspend fun awaitCurrentCommit() {
        try {
            currentCommit?.await()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown first so that a cancelled wait never triggers a retry
            // commit.
            throw cancelled
        } catch (error: Exception) {
            // With no recorded attempt there is nothing to retry, so the original failure reaches
            // the caller.
            val attempt = currentAttempt ?: throw error
            val retry = viewModelScope.async(Dispatchers.IO) {
                repository.commitAnswer(attempt)
            }
            // Later waiters await this retry instead of the failed commit. The retry runs only
            // once, and its own failure propagates.
            currentCommit = retry
            retry.await()
        }
    }

    // Waits for the pending resolution; if it failed, falls back to waiting for the commit.
    private suspend fun awaitCurrentResolution() {
        try {
            currentResolution?.await()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // The resolution's error is dropped. Only the commit's outcome decides success here.
            awaitCurrentCommit()
        }
    }

    private fun fail(error: Throwable) {
        // Exceptions without a message are reported by their class name.
        val message = error.message ?: error.javaClass.simpleName
        DiagnosticLogStore.record("DB_ERROR", message)
        _study.update {
            it.copy(
                lastError = message,
                lastMessage = message,
            )
        }
    }

}
