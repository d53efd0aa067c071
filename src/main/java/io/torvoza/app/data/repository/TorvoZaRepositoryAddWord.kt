package io.torvoza.app.data.repository

import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.db.normalizeWordSpelling

internal suspend fun TorvoZaRepository.addWord(wordbookId: String, entry: WordImportEntry) {
    val wordbook = dao.wordbook(wordbookId)
        ?: throw IllegalArgumentException("词书不存在")
    require(!wordbook.builtIn) { "内置词书不能手工修改" }
    require(!wordbook.archived) { "请先恢复词书，再修改词条" }

    val word = normalize(entry.word).trim()
    val meaning = normalize(entry.meaning).trim()
    require(word.isNotEmpty() && meaning.isNotEmpty()) { "单词和释义不能为空" }

    val spelling = normalizeWordSpelling(word)
    // Duplicates are compared on the normalized spelling, so a word that normalizes like an
    // existing entry in this wordbook is rejected.
    require(dao.countNormalizedSpelling(wordbookId, spelling) == 0) { "该词书已经包含 $word" }

    val wordId = dao.nextWordId(wordbookId)
    // A non-positive id is treated as the numbering limit, and nothing is inserted.
    check(wordId > 0) { "词书已达到词条编号上限" }

    dao.insertNewWord(
        WordEntity(
            wordbookId = wordbookId,
            wordId = wordId,
            word = word,
            phonetic = entry.phonetic?.let(::normalize)?.trim()?.takeIf(String::isNotEmpty),
            meaning = meaning,
            example = entry.example?.let(::normalize)?.trim()?.takeIf(String::isNotEmpty),
            normalizedSpelling = spelling,
        )
    )
}
