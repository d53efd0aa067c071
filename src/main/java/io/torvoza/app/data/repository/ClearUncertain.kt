package io.torvoza.app.data.repository

import androidx.room.withTransaction
import kotlinx.coroutines.withContext

// Clears the uncertain flag on every word that shares the given word's spelling.
internal suspend fun TorvoZaRepository.clearUncertain(wordbookId: String, wordId: Int) = withContext(ioDispatcher) {
    database.withTransaction {
        // A missing source word throws, so the transaction writes nothing.
        val source = dao.word(wordbookId, wordId) ?: throw IllegalArgumentException("词条不存在")
        // Matches can come from any wordbook; words with no flag row are skipped, not created.
        dao.wordsWithSpelling(source.spelling).forEach { word ->
            dao.learningFlag(word.wordbookId, word.wordId)?.let { flag ->
                dao.upsertLearningFlag(flag.copy(uncertain = false))
            }
        }
    }
}
