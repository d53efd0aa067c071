package io.torvoza.app.data.db

import androidx.room.Entity
import androidx.room.Index

/**
 * Spaced-review state of one word; dueDate and lastReviewLocalDate are ISO yyyy-MM-dd strings.
 */
@Entity(
    tableName = "review_states",
    primaryKeys = ["wordbookId", "wordId"],
    indices = [Index("wordbookId", "dueDate")],
)
data class ReviewStateEntity(
    val wordbookId: String,
    val wordId: Int,
    val level: Int,
    val intervalDays: Int,
    val dueDate: String,
    val correctCount: Int,
    val wrongCount: Int,
    val lastAnsweredAt: Long,
    val lastReviewLocalDate: String? = null,
)
