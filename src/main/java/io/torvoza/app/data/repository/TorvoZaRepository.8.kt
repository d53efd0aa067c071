package io.torvoza.app.data.repository

import io.torvoza.app.data.db.TorvoZaDao
import io.torvoza.app.data.db.WordbookSummary
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TorvoZaRepository(private val dao: TorvoZaDao) {
    // Builds a summary for every wordbook, archived ones included; archived words are
    // left out of the wrong-word and due-review counts.
    suspend fun allWordbooks(): List<WordbookSummary> = withContext(Dispatchers.IO) {
        // Read once before the loop, so every summary compares against the same setting.
        val selectedId = currentSettings().wordbookId
        // Taken once so every wordbook is counted against the same day, even if midnight passes
        // mid-loop; LocalDate.toString gives the ISO yyyy-MM-dd form.
        val today = LocalDate.now().toString()
        dao.allWordbooksIncludingArchived().map { wordbook ->
            val archivedWordIds = dao.archivedWordIds(wordbook.id).toSet()
            WordbookSummary(
                id = wordbook.id,
                name = wordbook.name,
                builtIn = wordbook.builtIn,
                wordCount = dao.wordCount(wordbook.id),
                selected = wordbook.id == selectedId,
                archived = wordbook.archived,
                taskEnabled = wordbook.taskEnabled,
                learnedWords = dao.learnedWordCount(wordbook.id),
                unresolvedWrongWords = dao.unresolvedWrongWords(wordbook.id)
                    .count { it.wordId !in archivedWordIds },
                dueReviewWords = dao.dueReviewWords(wordbook.id, today)
                    .count { it.wordId !in archivedWordIds }
            )
        }
    }
}
