/*
 * Deletes an editable word: its flag, wrong-word and review rows go first, exactly one word row
 * must be deleted, then promoteRemainingLegacyDuplicate runs.
 */
package io.torvoza.app.data.repository

import io.torvoza.app.data.db.WordEntity

internal suspend fun TorvoZaRepository.deleteWordBody(
    original: WordEntity,
) {
    requireEditableWord(original)
    dao.deleteWordLearningFlag(original.wordbookId, original.wordId)
    dao.deleteWordWrongState(original.wordbookId, original.wordId)
    dao.deleteWordReview(original.wordbookId, original.wordId)
    val deletedRows = dao.deleteWord(original.wordbookId, original.wordId)
    check(deletedRows == 1) { "词条不存在" }
    promoteRemainingLegacyDuplicate(original)
}
