package io.torvoza.app.data.repository

import io.torvoza.app.data.db.TorvoZaDao
import io.torvoza.app.data.settings.SettingsStore
import io.torvoza.app.domain.study.DailyStudyQuota
import io.torvoza.app.domain.study.StableNewOrder
import io.torvoza.app.domain.study.StudyCandidate
import io.torvoza.app.domain.study.StudyCandidateType
import io.torvoza.app.domain.study.StudySelectionPolicy
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TorvoZaRepository(
    private val settings: SettingsStore,
    private val dao: TorvoZaDao,
) {
    /**
     * Uses the full targets, not what remains of today's quota, so answers already given today do
     * not lower the limits.
     */
    suspend fun studyCandidates(
        wordbookId: String? = null,
        reviewLimit: Int? = null,
        newLimit: Int? = null,
        excludedWordIds: Set<Int> = emptySet(),
    ): List<StudyCandidate> = withContext(Dispatchers.IO) {
        val active = currentSettings()
        val book = wordbookId ?: active.wordbookId
        // Only an explicitly disabled wordbook yields nothing; when the dao finds no wordbook
        // (null), selection still runs normally.
        if (dao.wordbook(book)?.taskEnabled == false) return@withContext emptyList()
        // LocalDate.toString gives the ISO yyyy-MM-dd form, the same form the daily variant passes
        // for its date.
        val today = LocalDate.now().toString()
        val archived = dao.archivedWordIds(book).toSet()
        val review = dao.dueReviewWords(book, today).filterNot { it.wordId in archived }
        val new = StableNewOrder.order(dao.newEligibleWords(book).filterNot { it.wordId in archived }, book)
        StudySelectionPolicy.select(
            review,
            new,
            reviewLimit ?: active.dailyReviewTarget,
            newLimit ?: active.dailyNewTarget,
            excludedWordIds,
        )
    }

    suspend fun dailyStudyCandidates(
        wordbookId: String? = null,
        date: LocalDate = LocalDate.now(),
        dailyReviewTarget: Int? = null,
        dailyNewTarget: Int? = null,
    ): List<StudyCandidate> = withContext(Dispatchers.IO) {
        val active = currentSettings()
        val book = wordbookId ?: active.wordbookId
        if (dao.wordbook(book)?.taskEnabled == false) return@withContext emptyList()
        val archived = dao.archivedWordIds(book).toSet()
        // Counts answers given between date and the next day, so the remaining limits shrink as
        // that day's answers accumulate.
        val counts = statistics(book, date, date.plusDays(1)).counts
        val limits = DailyStudyQuota.remaining(
            dailyReviewTarget ?: active.dailyReviewTarget,
            dailyNewTarget ?: active.dailyNewTarget,
            counts.reviewAnswers,
            counts.newAnswers,
        )
        // Retry candidates come first and are not counted against the remaining daily limits.
        val retryCandidates = dao.prioritizedUnresolvedWrongEntities(book, 3)
            .filterNot { it.wordId in archived }
            .map { StudyCandidate(it, StudyCandidateType.RETRY) }
        // Retry words are passed as exclusions so the selection policy cannot return the same word
        // again as review or new.
        val excluded = retryCandidates.map { it.word.wordId }.toSet()
        val review = dao.dueReviewWords(book, date.toString()).filterNot { it.wordId in archived }
        val new = StableNewOrder.order(dao.newEligibleWords(book).filterNot { it.wordId in archived }, book)
        retryCandidates + StudySelectionPolicy.select(
            review,
            new,
            limits.review,
            limits.new,
            excluded,
        )
    }

}
