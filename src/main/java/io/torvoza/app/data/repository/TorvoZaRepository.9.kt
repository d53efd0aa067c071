package io.torvoza.app.data.repository

import androidx.room.withTransaction
import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.db.TorvoZaDatabase
import io.torvoza.app.data.db.WordSearchMatch
import io.torvoza.app.data.db.normalizeWordSpelling
import io.torvoza.app.data.settings.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

data class ActiveStudySession(
    val sessionId: String,
    val wordbookId: String,
    val mode: SessionMode,
)

class TorvoZaRepository(
    private val database: TorvoZaDatabase,
    private val settings: SettingsStore,
) {
    private val dao = database.torvoZaDao()

    suspend fun switchWordbook(wordbookId: String) = withContext(Dispatchers.IO) {
        // This throws before the setting is written, so an unknown id leaves the current wordbook
        // unchanged.
        require(dao.allWordbooks().any { it.id == wordbookId }) { "词书不存在或已归档" }
        settings.setWordbookId(wordbookId)
    }

    fun searchWords(query: String): Flow<List<WordSearchMatch>> {
        val normalizedQuery = normalizeWordSpelling(query)
        // A query that is blank after normalization never reaches the DAO.
        if (normalizedQuery.isBlank()) return flowOf(emptyList())
        // Escape LIKE wildcards so the query is matched literally.
        val likeQuery = "%${
            normalizedQuery
                .replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_")
        }%"
        val limit = 51
        return dao.searchWords(likeQuery = likeQuery, limit = limit)
            .map { matches -> matches.sortedBy { normalizeWordSpelling(it.spelling) != normalizedQuery } }
            .flowOn(Dispatchers.Default)
    }

    suspend fun createWordbook(name: String): String = withContext(Dispatchers.IO) {
        createWordbookAction(name, repository = this@TorvoZaRepository)
    }

    suspend fun addWord(wordbookId: String, entry: WordImportEntry): Unit = withContext(Dispatchers.IO) {
        database.withTransaction { addWordTransaction(repository = this@TorvoZaRepository, wordbookId, entry) }
    }

    suspend fun updateWord(original: WordEntity, entry: WordImportEntry): Unit = withContext(Dispatchers.IO) {
        database.withTransaction { updateWordTransaction(repository = this@TorvoZaRepository, original, entry) }
    }

    suspend fun deleteWord(original: WordEntity): Unit = withContext(Dispatchers.IO) {
        database.withTransaction { deleteWordTransaction(repository = this@TorvoZaRepository, original) }
    }

    private suspend fun requireEditableWord(original: WordEntity) {
        val wordbook = requireNotNull(dao.wordbook(original.wordbookId)) { "词书不存在" }
        require(!wordbook.builtIn) { "内置词书不能手工修改" }
        require(!wordbook.archived) { "请先恢复词书，再修改词条" }
        // Edits are blocked only while the active session uses this same wordbook. Sessions in
        // other wordbooks do not block them.
        check(activeStudySession()?.wordbookId != original.wordbookId) {
            "请先结束该词书的学习，再修改词条"
        }
        val current = dao.word(original.wordbookId, original.wordId)
        // Compares the whole row with the caller's copy. Any field changed since the search makes
        // this throw instead of editing stale data.
        check(current == original) { "词条已变更，请重新搜索后再操作" }
    }

    // Gives the normalized spelling to the first legacy entry that still spells the same word.
    private suspend fun promoteRemainingLegacyDuplicate(original: WordEntity) {
        // An entry without a normalized spelling has nothing to hand over.
        val spelling = original.normalizedSpelling ?: return
        val replacement = dao.legacySpellingDuplicates(original.wordbookId)
            .firstOrNull { normalizeWordSpelling(it.spelling) == spelling } ?: return
        // Exactly one row must change. Any other count throws IllegalStateException.
        check(dao.promoteLegacySpelling(original.wordbookId, replacement.wordId, spelling) == 1)
    }

    suspend fun renameWordbook(wordbookId: String, name: String): Unit = withContext(Dispatchers.IO) {
        renameWordbookAction(name, repository = this@TorvoZaRepository, wordbookId)
    }

}
