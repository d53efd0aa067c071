package io.torvoza.app.domain.study

import io.torvoza.app.data.db.WordEntity

object StableNewOrder {
    /**
     * Orders new words by a hash of the wordbook and word id, so each book has its own mixed order
     * that stays the same from day to day as words leave the list.
     */
    fun order(words: List<WordEntity>, wordbookId: String): List<WordEntity> =
        words.sortedWith(compareBy<WordEntity> { key("$wordbookId:${it.wordId}") }.thenBy { it.wordId })

    // 64-bit FNV-1a, the hash the study engine seeds its questions with.
    private fun key(text: String): Long =
        text.fold(-3750763034362895579L) { acc, char -> (acc xor char.code.toLong()) * 1099511628211L }
}
