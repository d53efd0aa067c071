package io.torvoza.app.domain.study

import io.torvoza.app.data.db.WordEntity

object StableNewOrder {
    /**
     * Orders new words by a hash of the wordbook and word id, so each book has its own mixed order
     * that stays the same from day to day as words leave the list.
     */
    fun order(words: List<WordEntity>, wordbookId: String): List<WordEntity> =
        words.sortedWith(compareBy<WordEntity> { fnv1a64("$wordbookId:${it.wordId}") }.thenBy { it.wordId })
}
