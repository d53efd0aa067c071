/*
 * Holds one word-search result row: the embedded word columns plus its wordbook's name, builtIn
 * and bookArchived values, read by these column names.
 */
package io.torvoza.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Embedded

data class WordSearchMatch(
    @Embedded val word: WordEntity,
    @ColumnInfo(name = "wordbookName") val wordbookName: String,
    @ColumnInfo(name = "builtIn") val builtIn: Boolean,
    @ColumnInfo(name = "bookArchived") val bookArchived: Boolean
)
