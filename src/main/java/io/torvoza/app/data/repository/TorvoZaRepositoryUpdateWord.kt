/*
 * Edits a stored word in place. The new text is normalized and checked, and a changed spelling is
 * rejected if the wordbook already holds it. The row is then rewritten through the DAO, and
 * promoteRemainingLegacyDuplicate runs afterward only when the spelling changed.
 */
package io.torvoza.app.data.repository

import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.db.normalizeWordSpelling

internal suspend fun TorvoZaRepository.updateWordBody(
    original: WordEntity,
    entry: WordImportEntry,
) {
    requireEditableWord(original)
    val word = normalize(entry.word).trim()
    val meaning = normalize(entry.meaning).trim()
    // Input that is only whitespace fails here, because trimming happens before the emptiness
    // check.
    require(word.isNotEmpty() && meaning.isNotEmpty()) { "单词和释义不能为空" }
    val originalSpelling = normalizeWordSpelling(original.spelling)
    val normalizedSpelling = normalizeWordSpelling(word)
    if (normalizedSpelling != originalSpelling) {
        // Checked only when the normalized form changes, so saving the same spelling again never
        // trips the duplicate rule.
        require(dao.countNormalizedSpelling(original.wordbookId, normalizedSpelling) == 0) {
            "该词书已经包含 $word"
        }
    }
    // An unchanged spelling keeps the stored normalized value as it is.
    val spellingMetadata =
        if (normalizedSpelling == originalSpelling) {
            original.normalizedSpelling
        } else {
            normalizedSpelling
        }
    // Optional phonetic and example values that are blank after trimming are stored as null.
    val updated =
        dao.updateWordDetails(
            wordbookId = original.wordbookId,
            wordId = original.wordId,
            spelling = word,
            phonetic = entry.phonetic?.let(::normalize)?.trim()?.takeIf { it.isNotEmpty() },
            meaning = meaning,
            example = entry.example?.let(::normalize)?.trim()?.takeIf { it.isNotEmpty() },
            normalizedSpelling = spellingMetadata,
        )
    // Any update count other than exactly one, such as zero, throws.
    check(updated == 1) { "词条不存在" }
    if (normalizedSpelling != originalSpelling) {
        // Runs only after the row has been saved with its new spelling.
        promoteRemainingLegacyDuplicate(original)
    }
}
