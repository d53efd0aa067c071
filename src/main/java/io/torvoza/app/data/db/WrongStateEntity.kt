/*
 * Room table row tracking the mistakes on each word within a wordbook.
 */
package io.torvoza.app.data.db

import androidx.room.Entity

@Entity(
    tableName = "wrong_states",
    primaryKeys = ["wordbookId", "wordId"],
)
data class WrongStateEntity(
    val wordbookId: String,
    val wordId: Int,
    val wrongCount: Int,
    val firstWrongAt: Long,
    val lastWrongAt: Long,
    val resolved: Boolean,
    val resolutionReason: String? = null,
    val resolvedAt: Long? = null,
    val correctStreak: Int = 0,
)
