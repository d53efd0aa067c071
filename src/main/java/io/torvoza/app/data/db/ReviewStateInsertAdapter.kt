/*
 * Writes a ReviewStateEntity into review_states with INSERT OR REPLACE, so saving a word's review
 * state overwrites a row that clashes on a unique constraint. bind fills placeholders 1 to 9 in
 * the query's column order, and each Int field widens to Long because SQLite binds integers as
 * 64-bit values.
 */
package io.torvoza.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class ReviewStateInsertAdapter : EntityInsertAdapter<ReviewStateEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `review_states` (`wordbookId`,`wordId`,`level`,`intervalDays`,`dueDate`,`correctCount`,`wrongCount`,`lastAnsweredAt`,`lastReviewLocalDate`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ReviewStateEntity) {
    statement.bindText(1, entity.wordbookId)
    statement.bindLong(2, entity.wordId.toLong())
    statement.bindLong(3, entity.level.toLong())
    statement.bindLong(4, entity.intervalDays.toLong())
    statement.bindText(5, entity.dueDate)
    statement.bindLong(6, entity.correctCount.toLong())
    statement.bindLong(7, entity.wrongCount.toLong())
    statement.bindLong(8, entity.lastAnsweredAt)
    // Only lastReviewLocalDate may be absent here and is then bound as NULL; dueDate is always
    // bound as text.
    val _tmpLastReviewLocalDate: String? = entity.lastReviewLocalDate
    if (_tmpLastReviewLocalDate == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpLastReviewLocalDate)
    }
  }
}
