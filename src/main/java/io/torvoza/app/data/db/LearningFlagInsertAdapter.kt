/*
 * Writes a LearningFlagEntity into learning_flags with INSERT OR REPLACE, so a new row overwrites
 * any stored row it clashes with on a unique constraint. Room takes the SQL from createQuery, then
 * calls bind for each entity, which fills placeholders 1 to 6 in the query's column order.
 */
package io.torvoza.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class LearningFlagInsertAdapter : EntityInsertAdapter<LearningFlagEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `learning_flags` (`wordbookId`,`wordId`,`archived`,`uncertain`,`archivedAt`,`uncertainAt`) VALUES (?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: LearningFlagEntity) {
    statement.bindText(1, entity.wordbookId)
    statement.bindLong(2, entity.wordId.toLong())
    // SQLite has no boolean type, so each flag is stored as 1 or 0, and a null timestamp below
    // becomes SQL NULL.
    val _tmp: Int = if (entity.archived) 1 else 0
    statement.bindLong(3, _tmp.toLong())
    val _tmp_1: Int = if (entity.uncertain) 1 else 0
    statement.bindLong(4, _tmp_1.toLong())
    val _tmpArchivedAt: Long? = entity.archivedAt
    if (_tmpArchivedAt == null) {
      statement.bindNull(5)
    } else {
      statement.bindLong(5, _tmpArchivedAt)
    }
    val _tmpUncertainAt: Long? = entity.uncertainAt
    if (_tmpUncertainAt == null) {
      statement.bindNull(6)
    } else {
      statement.bindLong(6, _tmpUncertainAt)
    }
  }
}
