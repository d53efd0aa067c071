/*
 * Records one answered study attempt and applies its effects in order: an ignorable event insert
 * keyed by attemptId, a review-state update for new, review and uncertain candidates, clearing of
 * uncertain flags after a correct uncertain answer, and then wrong-word tracking. The event insert
 * runs first so that a retried attempt returns before any state is touched and no count is
 * doubled. Every return reports committed = true and gives attempt.attemptId as studyEventId, not
 * the row id returned by the insert.
 */
package io.torvoza.app.data.repository

import io.torvoza.app.data.db.ReviewStateEntity
import io.torvoza.app.data.db.StudyEventEntity
import io.torvoza.app.data.db.WrongStateEntity
import io.torvoza.app.domain.study.ReviewScheduler
import io.torvoza.app.domain.study.StudyCandidateType
import java.time.LocalDate

internal suspend fun TorvoZaRepository.commitAnswerBody(
    attempt: AnswerAttempt,
): AnswerCommitResult {
    val event = StudyEventEntity(
        attemptId = attempt.attemptId,
        wordbookId = attempt.word.wordbookId,
        wordId = attempt.word.wordId,
        answeredAt = attempt.answeredAt,
        isCorrect = attempt.correct,
        isNew = attempt.candidateType == StudyCandidateType.NEW,
        mode = attempt.mode,
    )
    val eventId = dao.insertStudyEventIgnore(event)
    // An ignored insert (-1) means this attempt was already committed.
    if (eventId == -1L) {
        return AnswerCommitResult(committed = true, duplicate = true, studyEventId = attempt.attemptId)
    }

    // Other candidate types leave the review state alone here; the postpone step near the end is
    // the only schedule change they can get in this function.
    if (attempt.candidateType in setOf(StudyCandidateType.NEW, StudyCandidateType.REVIEW, StudyCandidateType.UNCERTAIN)) {
        val existing = dao.reviewState(attempt.word.wordbookId, attempt.word.wordId)
        val decision = ReviewScheduler.afterAnswer(existing, attempt.correct, attempt.localDate)
        dao.upsertReviewState(
            ReviewStateEntity(
                wordbookId = attempt.word.wordbookId,
                wordId = attempt.word.wordId,
                level = decision.level,
                intervalDays = decision.intervalDays,
                dueDate = decision.dueDate,
                correctCount = (existing?.correctCount ?: 0) + if (attempt.correct) 1 else 0,
                wrongCount = (existing?.wrongCount ?: 0) + if (attempt.correct) 0 else 1,
                lastAnsweredAt = attempt.answeredAt,
                lastReviewLocalDate = attempt.localDate,
            ),
        )
    }

    if (attempt.correct && attempt.candidateType == StudyCandidateType.UNCERTAIN) {
        // A correct answer on an uncertain word clears the uncertain mark on every word with
        // this spelling, including those in other wordbooks.
        dao.wordsWithSpelling(attempt.word.spelling).forEach { sameSpelling ->
            dao.learningFlag(sameSpelling.wordbookId, sameSpelling.wordId)?.let { flag ->
                dao.upsertLearningFlag(flag.copy(uncertain = false))
            }
        }
    }

    // Read before the branch because both the wrong path and the correct path build on the prior
    // entry.
    val wrongState = dao.wrongState(attempt.word.wordbookId, attempt.word.wordId)
    if (!attempt.correct) {
        dao.upsertWrongState(
            WrongStateEntity(
                wordbookId = attempt.word.wordbookId,
                wordId = attempt.word.wordId,
                wrongCount = (wrongState?.wrongCount ?: 0) + 1,
                firstWrongAt = wrongState?.firstWrongAt ?: attempt.answeredAt,
                lastWrongAt = attempt.answeredAt,
                resolved = false,
                correctStreak = 0,
            ),
        )
        return AnswerCommitResult(committed = true, duplicate = false, studyEventId = attempt.attemptId)
    }

    // A correct answer on a word with no entry, or with an already resolved entry, changes no
    // wrong-word state.
    if (wrongState == null || wrongState.resolved) {
        return AnswerCommitResult(committed = true, duplicate = false, studyEventId = attempt.attemptId)
    }
    // Three correct answers in a row resolve the wrong-word entry automatically.
    val streak = (wrongState.correctStreak + 1).coerceAtMost(TorvoZaRepository.AUTO_ARCHIVE_CORRECT_STREAK)
    // The cap keeps the stored streak at or below the threshold; below it, resolvedReason and
    // resolvedAt are written as null.
    val resolved = streak >= TorvoZaRepository.AUTO_ARCHIVE_CORRECT_STREAK
    val resolvedReason = if (resolved) "AUTO_THREE_CORRECT" else null
    val resolvedAt = if (resolved) attempt.answeredAt else null
    dao.upsertWrongState(
        wrongState.copy(
            correctStreak = streak,
            resolved = resolved,
            resolutionReason = resolvedReason,
            resolvedAt = resolvedAt,
        ),
    )
    // Only entries resolved on this answer, for candidate types outside new, review and uncertain,
    // get their review pushed back by AUTO_ARCHIVE_CONFIRM_DAYS from the attempt's local date.
    if (resolved && attempt.candidateType !in setOf(
            StudyCandidateType.NEW,
            StudyCandidateType.REVIEW,
            StudyCandidateType.UNCERTAIN,
        )
    ) {
        // localDate is parsed as an ISO-8601 date, and the shifted date is stored back in the same
        // text form.
        val postponeDate = LocalDate.parse(attempt.localDate).plusDays(TorvoZaRepository.AUTO_ARCHIVE_CONFIRM_DAYS).toString()
        dao.postponeReviewUntil(attempt.word.wordbookId, attempt.word.wordId, postponeDate)
    }
    return AnswerCommitResult(committed = true, duplicate = false, studyEventId = attempt.attemptId)
}
