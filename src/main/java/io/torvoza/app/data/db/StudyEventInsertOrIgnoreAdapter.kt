/*
 * Writes a StudyEventEntity into study_events with INSERT OR IGNORE, so an event that clashes with
 * a stored row on a unique constraint is dropped and the stored row is kept. bind fills
 * placeholders 1 to 8 in column order.
 */
package io.torvoza.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class StudyEventInsertOrIgnoreAdapter : EntityInsertAdapter<StudyEventEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `study_events` (`eventId`,`attemptId`,`wordbookId`,`wordId`,`answeredAt`,`isCorrect`,`isNew`,`mode`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: StudyEventEntity) {
    // nullif in the query turns an eventId of 0 into NULL; any other id is stored as given.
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
