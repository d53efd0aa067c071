/*
 * Returns the unresolved wrong-answer words of a wordbook, using the given ID or else the wordbook
 * from current settings, with archived words filtered out after the query.
 */
package io.torvoza.app.data.repository

import io.torvoza.app.data.db.WordWithWrong

internal class UnresolvedWrongLoader(
    private val wordbookId: String?,
    private val repository: TorvoZaRepository,
) {
    suspend operator fun invoke(): List<WordWithWrong> {
        val resolvedWordbookId = wordbookId ?: repository.currentSettings().wordbookId
        val archived = repository.dao.archivedWordIds(resolvedWordbookId).toSet()
        return repository.dao.unresolvedWrongWords(resolvedWordbookId).filterNot { it.wordId in archived }
    }
}
