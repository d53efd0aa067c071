package io.torvoza.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class WordbookInsertAdapter : EntityInsertAdapter<WordbookEntity>() {
  /**
   * A wordbook with the same id is replaced whole, its flags and createdAt included.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `wordbooks` (`id`,`name`,`builtIn`,`archived`,`taskEnabled`,`createdAt`) VALUES (?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: WordbookEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.name)
    val _tmp: Int = if (entity.builtIn) 1 else 0
    statement.bindLong(3, _tmp.toLong())
    val _tmp_1: Int = if (entity.archived) 1 else 0
    statement.bindLong(4, _tmp_1.toLong())
    val _tmp_2: Int = if (entity.taskEnabled) 1 else 0
    statement.bindLong(5, _tmp_2.toLong())
    statement.bindLong(6, entity.createdAt)
  }
}
