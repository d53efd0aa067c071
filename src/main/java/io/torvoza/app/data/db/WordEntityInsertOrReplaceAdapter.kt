/*
 * Writes a WordEntity into words with INSERT OR REPLACE. It binds exactly as the abort variant
 * does, but a word that clashes with a stored row on a unique constraint replaces that row.
 */
package io.torvoza.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class WordEntityInsertOrReplaceAdapter : EntityInsertAdapter<WordEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `words` (`wordbookId`,`wordId`,`spelling`,`phonetic`,`meaning`,`example`,`normalizedSpelling`) VALUES (?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: WordEntity) {
    statement.bindText(1, entity.wordbookId)
    statement.bindLong(2, entity.wordId.toLong())
    statement.bindText(3, entity.spelling)
    // An absent optional field is bound as NULL at its own position, so a word without a phonetic
    // gets NULL at position 4 and every later field keeps its index.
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
