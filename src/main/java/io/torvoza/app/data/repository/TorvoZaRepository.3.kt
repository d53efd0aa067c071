package io.torvoza.app.data.repository

import androidx.datastore.preferences.core.Preferences
import io.torvoza.app.data.db.StudyEventEntity
import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.db.TorvoZaDao
import io.torvoza.app.data.settings.SettingsStore
import io.torvoza.app.domain.study.LowEnergySelectionPolicy
import io.torvoza.app.domain.study.StudyCandidate
import io.torvoza.app.domain.study.StudyCandidateType
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TorvoZaRepository(
    private val settings: SettingsStore,
    private val dao: TorvoZaDao,
) {
    companion object

    suspend fun freeStudyCandidates(wordbookId: String, limit: Int = 20): List<StudyCandidate> = withContext(Dispatchers.IO) {
        val excluded = dao.archivedWordIds(wordbookId).toSet()
        val words = dao.allWords(wordbookId).filterNot { it.wordId in excluded }
        // Checked before the modulo below, which would divide by zero on an empty list. With 5
        // words, 7 earlier events and limit 3, offset is 2 and the picks are indices 2, 3, 4.
        if (words.isEmpty() || limit <= 0) return@withContext emptyList()
        // Rotate the starting word by the number of earlier free-study events.
        val offset = (dao.studyEventCountByMode(wordbookId, "free_study") % words.size)
        (0 until minOf(limit, words.size)).map { index ->
            StudyCandidate(words[(offset + index) % words.size], StudyCandidateType.FREE)
        }
    }

    suspend fun lowEnergyCandidates(wordbookId: String, limit: Int = 3): List<StudyCandidate> = withContext(Dispatchers.IO) {
        // Only an explicit false disables; a missing wordbook still yields candidates.
        if (dao.wordbook(wordbookId)?.taskEnabled == false) return@withContext emptyList()
        val excluded = dao.archivedWordIds(wordbookId).toSet()
        val unresolvedWrong = dao.unresolvedWrongEntities(wordbookId, limit = 100)
            .filterNot { it.wordId in excluded }
        val dueReview = dao.dueReviewWords(wordbookId, LocalDate.now().toString())
            .filterNot { it.wordId in excluded }
        LowEnergySelectionPolicy.select(
            unresolvedWrong = unresolvedWrong,
            dueReview = dueReview,
            limit = limit,
            previousLowEnergySessions = dao.studyEventCountByMode(wordbookId, "low_energy_review"),
        )
    }

    suspend fun restoreStudyCandidates(session: ActiveStudySession): List<StudyCandidate> = withContext(Dispatchers.IO) {
        val excluded = dao.archivedWordIds(session.wordbookId).toSet()
        val wordsById = dao.allWords(session.wordbookId)
            .filterNot { it.wordId in excluded }
            .associateBy { it.wordId }
        // Cards whose word is archived or gone, or whose type name matches no enum constant, are
        // dropped, so the result can be shorter than the session.
        session.cards.mapNotNull { card ->
            val word = wordsById[card.wordId] ?: return@mapNotNull null
            val type = runCatching { StudyCandidateType.valueOf(card.type) }.getOrNull() ?: return@mapNotNull null
            StudyCandidate(word, type)
        }
    }

    suspend fun activeStudySession(): ActiveStudySession? = settings.activeStudySession()

    suspend fun saveActiveStudySession(session: ActiveStudySession): Preferences = settings.saveActiveStudySession(session)

    suspend fun clearActiveStudySession(): Preferences = settings.clearActiveStudySession()

    suspend fun sessionEvents(session: ActiveStudySession): List<StudyEventEntity> = withContext(Dispatchers.IO) {
        // Keeps only events whose createdAt, read as a number, is at or after the session id, so
        // unparsable timestamps are skipped and a non-numeric session id throws. Output follows
        // card order, then each card's event order; a repeated card repeats its events.
        session.cards.flatMapIndexed { index, card ->
            dao.studyEventsForWordMode(session.wordbookId, card.wordId, session.mode)
                .filter { it.createdAt.toLongOrNull()?.let { value -> value >= session.id.toLong() } ?: false }
                .mapIndexed { eventIndex, event -> index to eventIndex to event }
        }.sortedWith(compareBy<Pair<Pair<Int, Int>, StudyEventEntity>> { it.first.first }
            .thenBy { it.first.second })
            .map { it.second }
    }

    suspend fun studyWordPool(wordbookId: String? = null): List<WordEntity> = withContext(Dispatchers.IO) {
        val books = dao.wordbooksOnce().filterNot { it.archivedAt.isNotBlank() }
        // A blank or unmatched id falls back to the first unarchived wordbook; no wordbooks gives
        // an empty pool.
        val selected = books.filter { wordbookId.isNullOrBlank() || it.id == wordbookId }
            .ifEmpty { books.take(1) }
        val archived = selected.flatMap { book -> dao.archivedWordIds(book.id) }.toSet()
        selected.flatMap { book -> dao.allWords(book.id) }.filterNot { it.wordId in archived }
    }

    suspend fun wrongStudyWords(wordbookId: String? = null, limit: Int = 20): List<WordEntity> = withContext(Dispatchers.IO) {
        val books = dao.wordbooksOnce().filterNot { it.archivedAt.isNotBlank() }
        val selected = books.filter { wordbookId.isNullOrBlank() || it.id == wordbookId }
            .ifEmpty { books.take(1) }
        val archived = selected.flatMap { book -> dao.archivedWordIds(book.id) }.toSet()
        selected.flatMap { book ->
            dao.unresolvedWrongEntities(book.id, limit = limit.coerceAtLeast(3))
        }.filterNot { it.wordId in archived }
    }

}
