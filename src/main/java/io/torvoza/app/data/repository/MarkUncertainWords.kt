/*
 * Marks a word uncertain in every wordbook that holds the same spelling, and creates a learning
 * flag where none exists yet.
 */
package io.torvoza.app.data.repository

import io.torvoza.app.data.db.LearningFlagEntity

internal suspend fun TorvoZaRepository.markUncertainWords(wordbookId: String, wordId: Int) {
    val word = dao.word(wordbookId, wordId) ?: throw IllegalArgumentException("词条不存在")
    val now = System.currentTimeMillis()
    // Flag every non-archived word with the same spelling, keeping the first uncertain time
    dao.wordsWithSpelling(word.spelling).forEach { sameWord ->
        val flag = dao.learningFlag(sameWord.wordbookId, sameWord.wordId) ?: LearningFlagEntity(sameWord.wordbookId, sameWord.wordId)
        // Archived flags are skipped, so their uncertain state and time stay as they were.
        if (!flag.archived) {
            dao.upsertLearningFlag(flag.copy(uncertain = true, uncertainAt = flag.uncertainAt ?: now))
        }
    }
}
