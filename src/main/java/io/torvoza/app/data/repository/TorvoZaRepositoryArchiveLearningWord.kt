package io.torvoza.app.data.repository

import io.torvoza.app.data.db.LearningFlagEntity

internal suspend fun TorvoZaRepository.archiveLearningWord(
    wordbookId: String,
    wordId: Int,
) {
    val primary = dao.word(wordbookId, wordId)
        ?: throw IllegalArgumentException("词条不存在")
    val archivedAt = System.currentTimeMillis()
    // Every entry sharing the primary's spelling is marked, not just the requested one, and all
    // use one timestamp.
    dao.wordsWithSpelling(primary.spelling).forEach { entry ->
        val existing = dao.learningFlag(entry.wordbookId, entry.wordId)
            ?: LearningFlagEntity(entry.wordbookId, entry.wordId)
        dao.upsertLearningFlag(
            existing.copy(
                learned = true,
                mastered = false,
                learnedAt = archivedAt,
                lastNote = null,
            ),
        )
        // Only entries that already have a wrong state get it archived. The others just receive
        // the flag.
        dao.wrongState(entry.wordbookId, entry.wordId)?.let {
            dao.archiveWrongState(
                wordbookId = entry.wordbookId,
                wordId = entry.wordId,
                reason = "LEARNING_ARCHIVE",
                archivedAt = archivedAt,
            )
        }
    }
}
