package io.torvoza.app

import io.torvoza.app.data.repository.AnswerCommitResult
import kotlinx.coroutines.Deferred

private suspend fun continueWrongExplanation(commit: Deferred<AnswerCommitResult>?) {
    // Null means no pending commit; a failed commit rethrows its exception here.
    commit?.await()
}
