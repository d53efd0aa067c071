package io.torvoza.app.data.repository

/**
 * Resets every word sharing the spelling, even in other wordbooks. Words with no flag row get none
 * created.
 */
internal class RestoreLearningWordTransaction(private val repository: TorvoZaRepository, private val wordbookId: String, private val wordId: Int) {
    suspend operator fun invoke() {
        val dao = repository.dao
        // An unknown id throws before any flag changes.
        val current = dao.word(wordbookId, wordId) ?: throw IllegalArgumentException("词条不存在")
        // For every word with the same spelling, the archive mark and its time are cleared.
        dao.wordsWithSpelling(current.spelling).forEach { entity -> dao.learningFlag(entity.wordbookId, entity.wordId)?.let { dao.upsertLearningFlag(it.copy(archived = false, archivedAt = null)) } }
    }
}
