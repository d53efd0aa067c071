package io.torvoza.app.data.repository

import io.torvoza.app.data.backup.NativeBackup
import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.db.WordbookEntity
import io.torvoza.app.data.db.WrongStateEntity
import io.torvoza.app.data.db.normalizeWordSpelling
import io.torvoza.app.data.migration.LegacyBackupData
import io.torvoza.app.data.settings.TorvoZaSettings

/**
 * The rows an old backup adds, to be inserted next to the existing data. wordCount is the number
 * of words in backup.
 */
data class LegacyNativeImport(
    val backup: NativeBackup,
    val wordCount: Int,
)

object LegacyBackupMapper {
    /**
     * Each old wordbook becomes a custom wordbook under stableWordbookId(old id); one whose id
     * already exists was imported before and is skipped with its words and wrong words. Words are
     * numbered from 1 in file order, and a later word that spells like an earlier one in the same
     * book is dropped. Wrong words whose word is not imported are dropped too. The backup's
     * settings are the defaults: the caller overlays the old settings on the current ones.
     */
    fun mapToNative(
        data: LegacyBackupData,
        existingWordbooks: List<WordbookEntity>,
        stableWordbookId: (String) -> String,
    ): LegacyNativeImport {
        val existingIds = existingWordbooks.map { it.id }.toSet()
        val createdAt = System.currentTimeMillis()
        val newWordbookIds = data.wordbooks.associate { it.id to stableWordbookId(it.id) }.filterValues { it !in existingIds }
        val wordbooks = data.wordbooks.filter { it.id in newWordbookIds }.map { book ->
            WordbookEntity(newWordbookIds.getValue(book.id), book.name.trim(), builtIn = false, createdAt = createdAt)
        }
        val words = data.wordbooks.filter { it.id in newWordbookIds }.flatMap { book ->
            book.words
                .distinctBy { normalizeWordSpelling(it.word) }
                .mapIndexed { index, word ->
                    WordEntity(
                        wordbookId = newWordbookIds.getValue(book.id),
                        wordId = index + 1,
                        spelling = word.word.trim(),
                        phonetic = word.phonetic?.trim(),
                        meaning = word.meaning.trim(),
                        example = word.example?.trim(),
                    )
                }
        }
        val wordIds = words.associate { (it.wordbookId to it.normalizedSpelling) to it.wordId }
        val wrongStates = data.wrongWords.mapNotNull { wrong ->
            val wordbookId = newWordbookIds[wrong.wordbookId] ?: return@mapNotNull null
            val wordId = wordIds[wordbookId to normalizeWordSpelling(wrong.word)] ?: return@mapNotNull null
            WrongStateEntity(
                wordbookId = wordbookId,
                wordId = wordId,
                wrongCount = wrong.wrongCount,
                firstWrongAt = wrong.firstWrongAt,
                lastWrongAt = wrong.lastWrongAt,
                resolved = false,
            )
        }.distinctBy { it.wordbookId to it.wordId }
        return LegacyNativeImport(
            backup = NativeBackup(
                exportedAt = data.exportedAt,
                settings = TorvoZaSettings(),
                wordbooks = wordbooks,
                words = words,
                studyEvents = emptyList(),
                reviewStates = emptyList(),
                wrongStates = wrongStates,
            ),
            wordCount = words.size,
        )
    }
}
