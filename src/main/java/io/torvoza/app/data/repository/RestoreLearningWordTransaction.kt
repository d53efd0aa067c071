package io.torvoza.app.data.repository

/**
 * Resets every word sharing the spelling, even in other wordbooks. Words with no flag row get none
 * created.
 */
internal class RestoreLearningWordTransaction(private val repository: TorvoZaRepository, private val wordbookId: String, private val wordId: Int) {
    suspend operator fun invoke() {
        val dao = repository.dao
        // An unknown id throws before any flag changes.
        val current = dao.word(wordbookId, wordId) ?: throw IllegalArgumentException("词条不存在".toString())
        // For every word with the same spelling, the flag's third field is reset to false and its fifth to null.
        dao.wordsWithSpelling(current.spelling).forEach { entity -> dao.learningFlag(entity.wordbookId, entity.wordId)?.let { dao.upsertLearningFlag(it.copy(it.component1(), it.component2(), false, it.component4(), null)) } }
    }
}
