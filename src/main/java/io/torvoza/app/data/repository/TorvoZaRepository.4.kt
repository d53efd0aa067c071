package io.torvoza.app.data.repository

import androidx.room.withTransaction
import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.db.TorvoZaDao
import io.torvoza.app.data.db.TorvoZaDatabase
import io.torvoza.app.domain.study.StudyCandidate
import io.torvoza.app.domain.study.StudyCandidateType
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TorvoZaRepository(
    private val database: TorvoZaDatabase,
    private val dao: TorvoZaDao,
) {
    suspend fun uncertainStudyCandidates(wordbookId: String, limit: Int): List<StudyCandidate> =
        withContext(Dispatchers.IO) {
            dao.uncertainLearningEntities(wordbookId, limit).map { StudyCandidate(it, StudyCandidateType.UNCERTAIN) }
        }

    suspend fun wrongWordsForEventDate(wordbookId: String, date: LocalDate): List<WordEntity> =
        withContext(Dispatchers.IO) {
            val wrongIds = eventsForDate(date)
                .filter { it.wordbookId == wordbookId && !it.isCorrect }
                .map { it.wordId }
                .distinct()
            // Archived words are left out, so a wrong answer on an archived word produces no
            // entry.
            val archivedIds = dao.archivedWordIds(wordbookId).toSet()
            val words = dao.allWords(wordbookId).filterNot { it.wordId in archivedIds }
            val wordsById = words.associateBy { it.wordId }
            // The result keeps the order of each word's first wrong event that day, and ids with
            // no matching word are skipped.
            wrongIds.mapNotNull { wordsById[it] }
        }

    suspend fun unresolvedWrongWordsForDate(wordbookId: String, date: LocalDate): List<WordEntity> =
        withContext(Dispatchers.IO) {
            // The day is bounded in the device's time zone, from midnight to the next midnight.
            val zone = ZoneId.systemDefault()
            val start = date.atStartOfDay(zone).toInstant().toEpochMilli()
            // Taking the next midnight rather than adding 24 hours keeps 23- or 25-hour
            // daylight-saving days whole.
            val end = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            // The cap of 100 applies before archived words are removed, so fewer than 100 may come
            // back.
            dao.unresolvedWrongEntitiesBetween(wordbookId, start, end, limit = 100)
                .filterNot { it.wordId in dao.archivedWordIds(wordbookId).toSet() }
        }

    suspend fun commitAnswer(attempt: AnswerAttempt): AnswerCommitResult = withContext(Dispatchers.IO) {
        // The transaction makes the answer's writes land together or not at all.
        database.withTransaction {
            commitAnswerTransaction(attempt)
        }
    }

    suspend fun resolveWrong(wordbookId: String, wordId: Int) {
        withContext(Dispatchers.IO) {
            database.withTransaction {
                resolveWrongTransaction(wordbookId, wordId)
            }
        }
    }

    suspend fun archiveWrong(wordbookId: String, wordId: Int, reason: String) {
        withContext(Dispatchers.IO) {
            archiveWrongInBackground(wordbookId, wordId, reason)
        }
    }

}
