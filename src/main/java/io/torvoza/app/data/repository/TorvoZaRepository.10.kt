package io.torvoza.app.data.repository

import android.content.Context
import androidx.room.withTransaction
import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.db.TorvoZaDatabase
import io.torvoza.app.data.db.WordbookEntity
import io.torvoza.app.data.settings.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TorvoZaRepository(context: Context) {
    private val database = TorvoZaDatabase.get(context.applicationContext)

    private val settings = SettingsStore(context.applicationContext)

    private val dao = database.torvozaDao()

    suspend fun setWordbookTaskEnabled(wordbookId: String, enabled: Boolean): Unit = withContext(Dispatchers.IO) {
        // A missing id throws instead of silently updating no rows.
        requireNotNull(dao.wordbook(wordbookId)) { "词书不存在" }
        dao.setWordbookTaskEnabled(wordbookId, enabled)
    }

    suspend fun archiveWordbook(wordbookId: String): Unit = withContext(Dispatchers.IO) {
        val wordbook = requireNotNull(dao.wordbook(wordbookId)) { "词书不存在" }
        require(!wordbook.builtIn) { "内置词书不能归档" }
        // Moves the selection to the built-in book before archiving, so the current selection
        // never names an archived book.
        if (currentSettings().wordbookId == wordbookId) {
            settings.setWordbookId(BUILTIN_WORDBOOK_ID)
        }
        dao.setWordbookArchived(wordbookId, true)
    }

    suspend fun restoreWordbook(wordbookId: String): Unit = withContext(Dispatchers.IO) {
        val wordbook = requireNotNull(dao.wordbook(wordbookId)) { "词书不存在" }
        require(!wordbook.builtIn) { "内置词书不需要恢复" }
        dao.setWordbookArchived(wordbookId, false)
    }

    suspend fun deleteWordbook(wordbookId: String): Unit = withContext(Dispatchers.IO) {
        // Read before the transaction, so the fallback can be applied after the rows are gone.
        val fallback = currentSettings().wordbookId == wordbookId
        // All rows tied to the wordbook are removed in one transaction, so a failure rolls back to
        // the full wordbook rather than leaving part of it. Dependent rows go before the wordbook
        // row itself.
        database.withTransaction {
            dao.deleteWordbookWords(wordbookId)
            dao.deleteNotesForWordbook(wordbookId)
            dao.deleteWordbookEnrichmentJobs(wordbookId)
            dao.deleteWordbookStudyEvents(wordbookId)
            dao.deleteWordbookWrongCountRecords(wordbookId)
            dao.deleteWordbookDailyProgress(wordbookId)
            dao.deleteWordbookTodayQueue(wordbookId)
            dao.deleteWordbookLoopDeadlines(wordbookId)
            dao.deleteWordbook(wordbookId)
        }
        // Runs only after the transaction commits, so a failed delete keeps the current selection.
        if (fallback) settings.setWordbookId(BUILTIN_WORDBOOK_ID)
    }

    suspend fun importWordbook(name: String, entries: List<WordImportEntry>): String = withContext(Dispatchers.IO) {
        val id = "wordbook-${System.currentTimeMillis()}"
        val clean = entries
            .map { it.copy(spelling = it.spelling.trim(), meaning = it.meaning.trim()) }
            .filter { it.spelling.isNotBlank() && it.meaning.isNotBlank() }
            .distinctBy { it.spelling.lowercase() }
        // Throws before any write if nothing survives cleaning.
        require(clean.isNotEmpty()) { "没有读取到可导入词条" }
        database.withTransaction {
            // A blank name falls back to the default title.
            dao.insertWordbook(WordbookEntity(id, name.trim().ifBlank { "导入词书" }, builtIn = false, createdAt = System.currentTimeMillis()))
            dao.insertWords(
                clean.map {
                    WordEntity(
                        id = "${id}-${it.spelling.lowercase().hashCode()}",
                        spelling = it.spelling,
                        meaning = it.meaning,
                        phonetic = it.phonetic,
                        example = it.example,
                        tags = "[]",
                        difficulty = 3,
                        wordbookId = id,
                        sourcePage = 0,
                        packId = id,
                    )
                },
            )
        }
        id
    }

    suspend fun exportWordbook(wordbookId: String): WordbookExportData = withContext(Dispatchers.IO) {
        val wordbook = requireNotNull(dao.wordbook(wordbookId)) { "词书不存在" }
        WordbookExportData(
            name = wordbook.name,
            words = dao.allWordsWithWrongCount(wordbookId).map {
                WordbookExportEntry(
                    spelling = it.spelling,
                    meaning = it.meaning,
                    phonetic = it.phonetic,
                    example = it.example,
                    wrongCount = it.wrongCount,
                )
            },
        )
    }

    suspend fun eventCount(): Int = withContext(Dispatchers.IO) {
        dao.studyEventCount()
    }

}

// Wordbook selected when the current one is archived or deleted.
private const val BUILTIN_WORDBOOK_ID = "builtin-cet4"
