/*
 * Writes a WrongStateEntity into wrong_states with INSERT OR REPLACE, so saving a word's mistake
 * record overwrites a row that clashes on a unique constraint. bind fills placeholders 1 to 9 in
 * column order, with firstWrongAt and lastWrongAt bound directly as Long.
 */
package io.torvoza.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class WrongStateInsertAdapter : EntityInsertAdapter<WrongStateEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `wrong_states` (`wordbookId`,`wordId`,`wrongCount`,`firstWrongAt`,`lastWrongAt`,`resolved`,`resolutionReason`,`resolvedAt`,`correctStreak`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: WrongStateEntity) {
    statement.bindText(1, entity.wordbookId)
    statement.bindLong(2, entity.wordId.toLong())
    statement.bindLong(3, entity.wrongCount.toLong())
    statement.bindLong(4, entity.firstWrongAt)
    statement.bindLong(5, entity.lastWrongAt)
    // resolved is stored as 1 or 0. resolutionReason and resolvedAt are bound as NULL when absent,
    // while correctStreak is always written.
    val _tmp: Int = if (entity.resolved) 1 else 0
    statement.bindLong(6, _tmp.toLong())
    val _tmpResolutionReason: String? = entity.resolutionReason
    if (_tmpResolutionReason == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpResolutionReason)
    }
    val _tmpResolvedAt: Long? = entity.resolvedAt
    if (_tmpResolvedAt == null) {
      statement.bindNull(8)
    } else {
      statement.bindLong(8, _tmpResolvedAt)
    }
    statement.bindLong(9, entity.correctStreak.toLong())
  }
}
