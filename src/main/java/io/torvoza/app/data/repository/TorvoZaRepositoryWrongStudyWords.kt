package io.torvoza.app.data.repository

import io.torvoza.app.data.db.WordEntity

internal suspend fun TorvoZaRepository.wrongStudyWords(
    wordbookId: String?,
    limit: Int,
): List<WordEntity> {
    // A null id falls back to the wordbook in the current settings.
    val targetBookId = wordbookId ?: currentSettings().wordbookId
    val archived = dao.archivedWordIds(targetBookId).toSet()
    // Archived words are dropped after the query's limit, so fewer than limit may return.
    return dao.unresolvedWrongEntities(targetBookId, limit).filter { it.wordId !in archived }
}
