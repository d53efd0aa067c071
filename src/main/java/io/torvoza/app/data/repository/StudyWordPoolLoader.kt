/*
 * Builds the word pool for a study session from the given wordbook, or from the settings' wordbook
 * when none is given, after removing archived words.
 */
package io.torvoza.app.data.repository

import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.domain.study.DistractorSelection

internal class StudyWordPoolLoader(
    private val wordbookId: String?,
    private val repository: TorvoZaRepository,
) {
    suspend operator fun invoke(): List<WordEntity> {
        val resolvedWordbookId = wordbookId ?: repository.currentSettings().wordbookId
        val archived = repository.dao.archivedWordIds(resolvedWordbookId).toSet()
        val wordbookWords = repository.dao.allWords(resolvedWordbookId).filterNot { it.wordId in archived }
        // The pool counts as enough only with four eligible words whose trimmed meanings differ.
        // Three such words fall short, and so do four that share one meaning.
        val hasFourDistinctOptions = wordbookWords
            .asSequence()
            .filter(DistractorSelection::isEligible)
            .distinctBy { it.meaning.trim() }
            .take(4)
            .count() == 4
        if (hasFourDistinctOptions) return wordbookWords
        // A short pool gets all distractor words appended. The wordbookId and wordId pair dedupes
        // them, and the wordbook's own copy wins because it comes first.
        return (wordbookWords + repository.dao.allDistractorWords())
            .distinctBy { word -> word.wordbookId to word.wordId }
    }
}
