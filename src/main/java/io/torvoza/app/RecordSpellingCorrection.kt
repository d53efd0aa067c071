package io.torvoza.app

import io.torvoza.app.data.repository.AnswerCommitResult
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.domain.study.StudyQuestion
import kotlinx.coroutines.Deferred

internal suspend fun recordSpellingCorrection(
    commit: Deferred<AnswerCommitResult>?,
    question: StudyQuestion,
) {
    // Log only after the commit ends; a failing commit throws here, while null skips waiting.
    commit?.await()
    DiagnosticLogStore.record(
        "SPELLING_CORRECTED",
        "attemptId=${question.attemptId} retainedInWrongBook=true",
    )
}
