/*
 * Room table of per-word archived and uncertain flags; the composite key allows one row per word
 * in a wordbook, and each flag has an optional timestamp.
 */
package io.torvoza.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "learning_flags",
    primaryKeys = ["wordbookId", "wordId"],
    indices = [
        Index("archived"),
        Index("uncertain"),
    ],
)
data class LearningFlagEntity(
    val wordbookId: String,
    val wordId: Int,
    @ColumnInfo(defaultValue = "0") val archived: Boolean = false,
    @ColumnInfo(defaultValue = "0") val uncertain: Boolean = false,
    val archivedAt: Long? = null,
    val uncertainAt: Long? = null,
)
