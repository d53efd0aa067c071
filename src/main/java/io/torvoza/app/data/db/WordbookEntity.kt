package io.torvoza.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A wordbook; built-in books come from the seed and cannot be deleted.
 */
@Entity(tableName = "wordbooks")
data class WordbookEntity(
    @PrimaryKey val id: String,
    val name: String,
    val builtIn: Boolean,
    @ColumnInfo(defaultValue = "0") val archived: Boolean = false,
    @ColumnInfo(defaultValue = "1") val taskEnabled: Boolean = true,
    @ColumnInfo(defaultValue = "0") val createdAt: Long = 0,
)
