package io.torvoza.app.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One committed answer; attemptId is unique, so a retried commit of the same attempt is ignored.
 */
@Entity(
    tableName = "study_events",
    indices = [
        Index("answeredAt"),
        Index("wordbookId", "wordId"),
        Index("attemptId", unique = true),
    ],
)
data class StudyEventEntity(
    @PrimaryKey(autoGenerate = true) val eventId: Long = 0,
    val attemptId: String,
    val wordbookId: String,
    val wordId: Int,
    val answeredAt: Long,
    val isCorrect: Boolean,
    val isNew: Boolean,
    val mode: String,
)
