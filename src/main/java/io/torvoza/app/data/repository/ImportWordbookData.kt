/*
 * Checks and normalizes the import entries into word rows under a new random id, then writes the
 * wordbook and its words in one transaction and returns that id.
 */
package io.torvoza.app.data.repository

import androidx.room.withTransaction
import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.db.WordbookEntity
import java.util.UUID

internal suspend fun TorvoZaRepository.importWordbookData(
    name: String,
    entries: List<WordImportEntry>,
): String {
    val trimmedName = name.trim()
    require(trimmedName.isNotEmpty()) { "词书名称不能为空" }
    require(entries.isNotEmpty()) { "词书至少需要一个词条" }
    val id = "import-${UUID.randomUUID()}"
    // Lower-cased spellings already seen, to reject duplicates case-insensitively
    val seen = mutableSetOf<String>()
    val words = entries.mapIndexed { index, entry ->
        val word = normalize(entry.word).trim()
        val meaning = normalize(entry.meaning).trim()
        require(word.isNotEmpty() && meaning.isNotEmpty()) { "词条不能为空" }
        val key = word.lowercase()
        // Set.add returns false for a key already present, so "Apple" after "apple" fails.
        require(seen.add(key)) { "词书包含重复单词：$word" }
        // Word ids run from 1 in entry order, and a blank phonetic or example is stored as null.
        WordEntity(
            wordbookId = id,
            wordId = index + 1,
            spelling = word,
            phonetic = entry.phonetic?.let(::normalize)?.trim()?.takeIf { it.isNotEmpty() },
            meaning = meaning,
            example = entry.example?.let(::normalize)?.trim()?.takeIf { it.isNotEmpty() },
        )
    }
    // Both inserts commit together, so a failure leaves neither the wordbook nor its words.
    database.withTransaction {
        dao.insertWordbook(WordbookEntity(id, trimmedName, builtIn = false, createdAt = System.currentTimeMillis()))
        dao.insertWords(words)
    }
    return id
}
