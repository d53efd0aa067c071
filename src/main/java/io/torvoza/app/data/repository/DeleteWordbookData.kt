/*
 * Deletes a user-created wordbook after checking it exists and is not built in, then removes its
 * learning flags, words, review and wrong states, and the wordbook row.
 */
package io.torvoza.app.data.repository

internal suspend fun TorvoZaRepository.deleteWordbookData(wordbookId: String) {
    val wordbook = dao.wordbook(wordbookId) ?: throw IllegalArgumentException("词书不存在")
    if (wordbook.builtIn) {
        throw IllegalArgumentException("内置词书不能删除")
    }
    dao.deleteLearningFlagsForWordbook(wordbookId)
    dao.deleteWordsForWordbook(wordbookId)
    dao.deleteReviewStatesForWordbook(wordbookId)
    dao.deleteWrongStatesForWordbook(wordbookId)
    dao.deleteUserWordbook(wordbookId)
}
