/*
 * Writes a WordEntity into words with INSERT OR ABORT, so a row that clashes on a unique
 * constraint makes the statement fail with an error instead of replacing or skipping the stored
 * word. bind fills placeholders 1 to 7 in column order.
 */
package io.torvoza.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class WordEntityInsertOrAbortAdapter : EntityInsertAdapter<WordEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `words` (`wordbookId`,`wordId`,`spelling`,`phonetic`,`meaning`,`example`,`normalizedSpelling`) VALUES (?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: WordEntity) {
    statement.bindText(1, entity.wordbookId)
    statement.bindLong(2, entity.wordId.toLong())
    statement.bindText(3, entity.spelling)
    // phonetic, example and normalizedSpelling may be absent and are then bound as NULL, while
    // spelling and meaning are always bound as text.
    val _tmpPhonetic: String? = entity.phonetic
    if (_tmpPhonetic == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpPhonetic)
    }
    statement.bindText(5, entity.meaning)
    val _tmpExample: String? = entity.example
    if (_tmpExample == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpExample)
    }
    val _tmpNormalizedSpelling: String? = entity.normalizedSpelling
    if (_tmpNormalizedSpelling == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpNormalizedSpelling)
    }
  }
}
