package io.torvoza.app

import io.torvoza.app.domain.study.StudyPhase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

private suspend fun TorvoZaViewModel.advanceCurrentAnswer(
    minimumVisibleMs: Long,
    awaitResolution: Boolean,
    requestId: String,
    expectedSessionId: String,
    state: StudyUiState,
    banner: StudyAnswerBanner,
    failureState: StudyUiState,
) {
    try {
        // Keeps the answer banner visible at least this long; zero or negative skips the wait.
        if (minimumVisibleMs > 0) delay(minimumVisibleMs)
        if (awaitResolution) awaitCurrentResolution() else awaitCurrentCommit()
        studyWork.ensureCurrent(requestId)
        // Abort if another session replaced the engine while waiting.
        if (engine?.sessionId != expectedSessionId) throw CancellationException("学习会话已更换")
        recordCompletedAttempt()
        // Recording suspends, so check again that this request still owns the study work.
        studyWork.ensureCurrent(requestId)
        refreshProgress()
        if (minimumVisibleMs > 0) {
            _study.value = state.copy(phase = StudyPhase.LOADING_NEXT, errorMessage = null)
        }
        renderNextQuestionOrComplete(requestId, state.source, banner)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (e: Exception) {
        studyWork.ensureCurrent(requestId)
        fail(e)
        _study.value = failureState.copy(
            errorMessage = e.message ?: "保存失败"
        )
    } finally {
        // Only the request that still owns the work may clear the flag.
        if (studyWork.sessionId == requestId) continuing = false
    }
}
