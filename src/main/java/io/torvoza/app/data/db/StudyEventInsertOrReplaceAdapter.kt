/*
 * Writes a StudyEventEntity into study_events with INSERT OR REPLACE. It binds the same way as the
 * insert-or-ignore adapter, except that a clashing row is deleted and replaced by the new event.
 */
package io.torvoza.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class StudyEventInsertOrReplaceAdapter : EntityInsertAdapter<StudyEventEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `study_events` (`eventId`,`attemptId`,`wordbookId`,`wordId`,`answeredAt`,`isCorrect`,`isNew`,`mode`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: StudyEventEntity) {
    // The value reaches the table through nullif: eventId 42 is stored as 42, while eventId 0 is
    // stored as NULL.
    statement.bindLong(1, entity.eventId)
    statement.bindText(2, entity.attemptId)
    statement.bindText(3, entity.wordbookId)
    statement.bindLong(4, entity.wordId.toLong())
    statement.bindLong(5, entity.answeredAt)
    val _tmp: Int = if (entity.isCorrect) 1 else 0
    statement.bindLong(6, _tmp.toLong())
    val _tmp_1: Int = if (entity.isNew) 1 else 0
    statement.bindLong(7, _tmp_1.toLong())
    statement.bindText(8, entity.mode)
  }
}
