package io.torvoza.app.data.repository

import androidx.room.withTransaction
import io.torvoza.app.data.db.ArchivedWrongWord
import io.torvoza.app.data.db.LearningFlaggedWord
import io.torvoza.app.data.db.TorvoZaDao
import io.torvoza.app.data.db.TorvoZaDatabase
import io.torvoza.app.data.db.WordWithWrong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Suspend operations on archived, unresolved and uncertain wrong words and on archived learning words.
class TorvoZaRepository(
    private val database: TorvoZaDatabase,
    private val dao: TorvoZaDao,
) {
    suspend fun restoreArchivedWrong(wordbookId: String, wordId: Int) = withContext(Dispatchers.IO) {
        val restored = dao.restoreWrongState(wordbookId, wordId)
        // Throws IllegalStateException unless exactly one row changed, so a missing archived entry
        // surfaces as a failure rather than a silent no-op.
        check(restored == 1) { "归档错题不存在" }
    }

    suspend fun unresolvedWrong(wordbookId: String? = null): List<WordWithWrong> = withContext(Dispatchers.IO) {
        val wrongWords = dao.allUnresolvedWrongWords()
        if (wordbookId == null) {
            wrongWords
        } else {
            // Filters in memory after loading every unresolved word.
            wrongWords.filter { it.wordbookId == wordbookId }
        }
    }

    suspend fun allUnresolvedWrong(): List<WordWithWrong> = withContext(Dispatchers.IO) {
        val archivedIds = dao.allLearningFlagsForBackup()
            .filter { it.archived }
            .map { it.wordbookId to it.wordId }
            .toSet()
        // Words whose learning flag is archived are dropped by matching the (wordbookId, wordId)
        // pair, which unresolvedWrong does not do.
        dao.allUnresolvedWrongWords().filter { (it.wordbookId to it.wordId) !in archivedIds }
    }

    suspend fun allArchivedWrong(): List<ArchivedWrongWord> = withContext(Dispatchers.IO) {
        dao.allArchivedWrongWords()
    }

    suspend fun markUncertain(wordbookId: String, wordId: Int): Unit = withContext(Dispatchers.IO) {
        // The Room transaction makes the helper's steps commit or roll back together.
        database.withTransaction { markUncertainTransaction(wordbookId, wordId) }
    }

    suspend fun clearUncertain(wordbookId: String, wordId: Int): Unit = withContext(Dispatchers.IO) {
        database.withTransaction { clearUncertainTransaction(wordbookId, wordId) }
    }

    suspend fun archiveLearningWord(wordbookId: String, wordId: Int): Unit = withContext(Dispatchers.IO) {
        database.withTransaction { archiveLearningWordTransaction(wordbookId, wordId) }
    }

    suspend fun restoreLearningWord(wordbookId: String, wordId: Int): Unit = withContext(Dispatchers.IO) {
        database.withTransaction { restoreLearningWordTransaction(wordbookId, wordId) }
    }

    suspend fun archivedLearningWords(): List<LearningFlaggedWord> = withContext(Dispatchers.IO) {
        // Keep only the first entry per spelling, compared trimmed and lower-cased.
        val seen = mutableSetOf<String>()
        // Set.add returns false for a spelling already seen, so the dao's ordering decides which
        // entry survives.
        dao.archivedLearningWords().filter { seen.add(it.spelling.trim().lowercase()) }
    }

}
