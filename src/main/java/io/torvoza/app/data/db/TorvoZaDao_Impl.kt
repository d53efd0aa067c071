package io.torvoza.app.data.db

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.Boolean
import kotlin.Int
import kotlin.Long
import kotlin.String
import kotlin.Suppress
import kotlin.Unit
import kotlin.collections.List
import kotlin.collections.MutableList
import kotlin.collections.mutableListOf
import kotlin.reflect.KClass
import kotlin.text.StringBuilder
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL", "LocalVariableName"])
public class TorvoZaDao_Impl(
  __db: RoomDatabase,
) : TorvoZaDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfWordbookEntity: WordbookInsertAdapter

  private val __insertAdapterOfWordEntity: WordEntityInsertOrAbortAdapter

  private val __insertAdapterOfReviewStateEntity: ReviewStateInsertAdapter

  private val __insertAdapterOfLearningFlagEntity: LearningFlagInsertAdapter

  private val __insertAdapterOfWrongStateEntity: WrongStateInsertAdapter

  private val __insertAdapterOfStudyEventEntity: StudyEventInsertOrIgnoreAdapter

  private val __insertAdapterOfStudyEventEntity_1: StudyEventInsertOrReplaceAdapter
  init {
    this.__db = __db
    this.__insertAdapterOfWordbookEntity = WordbookInsertAdapter()
    this.__insertAdapterOfWordEntity = WordEntityInsertOrAbortAdapter()
    this.__insertAdapterOfReviewStateEntity = ReviewStateInsertAdapter()
    this.__insertAdapterOfLearningFlagEntity = LearningFlagInsertAdapter()
    this.__insertAdapterOfWrongStateEntity = WrongStateInsertAdapter()
    this.__insertAdapterOfStudyEventEntity = StudyEventInsertOrIgnoreAdapter()
    this.__insertAdapterOfStudyEventEntity_1 = StudyEventInsertOrReplaceAdapter()
  }

  public override suspend fun insertWordbook(wordbook: WordbookEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWordbookEntity.insert(_connection, wordbook)
  }

  public override suspend fun allWordbooks(): List<WordbookEntity> {
    val _sql: String = "SELECT * FROM wordbooks WHERE archived = 0 ORDER BY builtIn DESC, name"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<WordbookEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_WordbookEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allWordbooksIncludingArchived(): List<WordbookEntity> {
    val _sql: String = "SELECT * FROM wordbooks ORDER BY builtIn DESC, name"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<WordbookEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_WordbookEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun wordbook(wordbookId: String): WordbookEntity? {
    val _sql: String = "SELECT * FROM wordbooks WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        if (_stmt.step()) __statementConverter_WordbookEntity(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun renameWordbookTitle(wordbookId: String, name: String): Unit {
    val _sql: String = "UPDATE wordbooks SET name = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        _stmt.bindText(_argIndex, wordbookId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setWordbookTaskEnabled(wordbookId: String, enabled: Boolean): Unit {
    val _sql: String = "UPDATE wordbooks SET taskEnabled = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (enabled) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, wordbookId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setWordbookArchived(wordbookId: String, archived: Boolean): Unit {
    val _sql: String = "UPDATE wordbooks SET archived = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (archived) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, wordbookId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun renameWordbook(fromId: String, toId: String): Unit {
    val _sql: String = "UPDATE wordbooks SET id = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, toId)
        _argIndex = 2
        _stmt.bindText(_argIndex, fromId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteUserWordbook(wordbookId: String): Unit {
    val _sql: String = "DELETE FROM wordbooks WHERE id = ? AND builtIn = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearWordbooks(): Unit {
    val _sql: String = "DELETE FROM wordbooks"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun renameStudyEventsWordbook(fromId: String, toId: String): Unit {
    val _sql: String = "UPDATE study_events SET wordbookId = ? WHERE wordbookId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, toId)
        _argIndex = 2
        _stmt.bindText(_argIndex, fromId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun renameWordsWordbook(fromId: String, toId: String): Unit {
    val _sql: String = "UPDATE words SET wordbookId = ? WHERE wordbookId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, toId)
        _argIndex = 2
        _stmt.bindText(_argIndex, fromId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun renameReviewStatesWordbook(fromId: String, toId: String): Unit {
    val _sql: String = "UPDATE review_states SET wordbookId = ? WHERE wordbookId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, toId)
        _argIndex = 2
        _stmt.bindText(_argIndex, fromId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun renameWrongStatesWordbook(fromId: String, toId: String): Unit {
    val _sql: String = "UPDATE wrong_states SET wordbookId = ? WHERE wordbookId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, toId)
        _argIndex = 2
        _stmt.bindText(_argIndex, fromId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun renameLearningFlagsWordbook(fromId: String, toId: String): Unit {
    val _sql: String = "UPDATE learning_flags SET wordbookId = ? WHERE wordbookId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, toId)
        _argIndex = 2
        _stmt.bindText(_argIndex, fromId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteWordsForWordbook(wordbookId: String): Unit {
    val _sql: String = "DELETE FROM words WHERE wordbookId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteReviewStatesForWordbook(wordbookId: String): Unit {
    val _sql: String = "DELETE FROM review_states WHERE wordbookId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteWrongStatesForWordbook(wordbookId: String): Unit {
    val _sql: String = "DELETE FROM wrong_states WHERE wordbookId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteLearningFlagsForWordbook(wordbookId: String): Unit {
    val _sql: String = "DELETE FROM learning_flags WHERE wordbookId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countWords(wordbookId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM words WHERE wordbookId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun learnedWordCount(wordbookId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM learning_flags WHERE wordbookId = ? AND archived = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insertWords(words: List<WordEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWordEntity.insert(_connection, words)
  }

  public override suspend fun insertNewWord(word: WordEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWordEntity.insert(_connection, word)
  }

  public override suspend fun allWords(wordbookId: String): List<WordEntity> {
    val _sql: String = "SELECT * FROM words WHERE wordbookId = ? ORDER BY wordId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        val _result: MutableList<WordEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_WordEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun wordCount(wordbookId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM words WHERE wordbookId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allWordsWithWrongCount(wordbookId: String): List<WordWithWrongCount> {
    val _sql: String = "SELECT w.*, COALESCE(s.wrongCount, 0) AS wrongCount FROM words w LEFT JOIN wrong_states s ON s.wordbookId = w.wordbookId AND s.wordId = w.wordId WHERE w.wordbookId = ? ORDER BY w.wordId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        val _result: MutableList<WordWithWrongCount> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_WordWithWrongCount(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countWordsForMigration(wordbookId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM words WHERE wordbookId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allWordsForBackup(): List<WordEntity> {
    val _sql: String = "SELECT * FROM words ORDER BY wordbookId, wordId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<WordEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_WordEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun word(wordbookId: String, wordId: Int): WordEntity? {
    val _sql: String = "SELECT * FROM words WHERE wordbookId = ? AND wordId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, wordId.toLong())
        if (_stmt.step()) __statementConverter_WordEntity(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun wordsWithSpelling(spelling: String): List<WordEntity> {
    val _sql: String = "SELECT * FROM words WHERE spelling = ? ORDER BY wordbookId, wordId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, spelling)
        val _result: MutableList<WordEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_WordEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun promoteLegacySpelling(wordbookId: String, wordId: Int, normalizedSpelling: String): Int {
    val _sql: String = "UPDATE words SET normalizedSpelling = ? WHERE wordbookId = ? AND wordId = ? AND normalizedSpelling IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, normalizedSpelling)
        _argIndex = 2
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, wordId.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateWordDetails(wordbookId: String, wordId: Int, spelling: String, phonetic: String?, meaning: String, example: String?, normalizedSpelling: String?): Int {
    val _sql: String = "UPDATE words SET spelling = ?, phonetic = ?, meaning = ?, example = ?, normalizedSpelling = ? WHERE wordbookId = ? AND wordId = ? AND spelling NOT LIKE 'legacySpelling_%'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, spelling)
        _argIndex = 2
        if (phonetic == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, phonetic)
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, meaning)
        _argIndex = 4
        if (example == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, example)
        }
        _argIndex = 5
        if (normalizedSpelling == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, normalizedSpelling)
        }
        _argIndex = 6
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 7
        _stmt.bindLong(_argIndex, wordId.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteWord(wordbookId: String, wordId: Int): Int {
    val _sql: String = "DELETE FROM words WHERE wordbookId = ? AND wordId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, wordId.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun reviewState(wordbookId: String, wordId: Int): ReviewStateEntity? {
    val _sql: String = "SELECT * FROM review_states WHERE wordbookId = ? AND wordId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, wordId.toLong())
        if (_stmt.step()) __statementConverter_ReviewStateEntity(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun upsertReviewState(state: ReviewStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfReviewStateEntity.insert(_connection, state)
  }

  public override suspend fun allReviewStatesForBackup(): List<ReviewStateEntity> {
    val _sql: String = "SELECT * FROM review_states ORDER BY wordbookId, wordId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<ReviewStateEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_ReviewStateEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insertReviewStates(states: List<ReviewStateEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfReviewStateEntity.insert(_connection, states)
  }

  public override suspend fun clearReviewStates(): Unit {
    val _sql: String = "DELETE FROM review_states"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteWordReview(wordbookId: String, wordId: Int): Unit {
    val _sql: String = "DELETE FROM review_states WHERE wordbookId = ? AND wordId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, wordId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun postponeReviewUntil(wordbookId: String, wordId: Int, reviewDueDate: String): Unit {
    val _sql: String = "UPDATE review_states SET dueDate = ?, intervalDays = 0 WHERE wordbookId = ? AND wordId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, reviewDueDate)
        _argIndex = 2
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, wordId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun learningFlag(wordbookId: String, wordId: Int): LearningFlagEntity? {
    val _sql: String = "SELECT * FROM learning_flags WHERE wordbookId = ? AND wordId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, wordId.toLong())
        if (_stmt.step()) __statementConverter_LearningFlagEntity(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun upsertLearningFlag(flag: LearningFlagEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLearningFlagEntity.insert(_connection, flag)
  }

  public override suspend fun allLearningFlagsForBackup(): List<LearningFlagEntity> {
    val _sql: String = "SELECT * FROM learning_flags ORDER BY wordbookId, wordId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<LearningFlagEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_LearningFlagEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insertLearningFlags(flags: List<LearningFlagEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLearningFlagEntity.insert(_connection, flags)
  }

  public override suspend fun clearLearningFlags(): Unit {
    val _sql: String = "DELETE FROM learning_flags"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteWordLearningFlag(wordbookId: String, wordId: Int): Unit {
    val _sql: String = "DELETE FROM learning_flags WHERE wordbookId = ? AND wordId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, wordId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun wrongState(wordbookId: String, wordId: Int): WrongStateEntity? {
    val _sql: String = "SELECT * FROM wrong_states WHERE wordbookId = ? AND wordId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, wordId.toLong())
        if (_stmt.step()) __statementConverter_WrongStateEntity(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun upsertWrongState(state: WrongStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWrongStateEntity.insert(_connection, state)
  }

  public override fun unresolvedWrongWordsFlow(wordbookId: String): Flow<List<WordWithWrong>> {
    val _sql: String = "SELECT s.wordbookId, b.name AS wordbookName, s.wordId, w.spelling, w.meaning, s.wrongCount, s.lastWrongAt, s.correctStreak FROM wrong_states s INNER JOIN words w ON w.wordbookId = s.wordbookId AND w.wordId = s.wordId INNER JOIN wordbooks b ON b.id = s.wordbookId WHERE s.wordbookId = ? AND s.resolved = 0 ORDER BY s.lastWrongAt DESC"
    return createFlow(__db, true, arrayOf("wordbooks", "words", "wrong_states")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        val _result: MutableList<WordWithWrong> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_WordWithWrong(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unresolvedWrongWords(wordbookId: String): List<WordWithWrong> {
    val _sql: String = "SELECT s.wordbookId, b.name AS wordbookName, s.wordId, w.spelling, w.meaning, s.wrongCount, s.lastWrongAt, s.correctStreak FROM wrong_states s INNER JOIN words w ON w.wordbookId = s.wordbookId AND w.wordId = s.wordId INNER JOIN wordbooks b ON b.id = s.wordbookId WHERE s.wordbookId = ? AND s.resolved = 0 ORDER BY s.lastWrongAt DESC"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        val _result: MutableList<WordWithWrong> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_WordWithWrong(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unresolvedWrongEntities(wordbookId: String, limit: Int): List<WordEntity> {
    val _sql: String = "SELECT w.* FROM words w INNER JOIN wrong_states s ON s.wordbookId = w.wordbookId AND s.wordId = w.wordId WHERE w.wordbookId = ? AND s.resolved = 0 ORDER BY s.lastWrongAt DESC LIMIT ?"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<WordEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_WordEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun prioritizedUnresolvedWrongEntities(wordbookId: String, limit: Int): List<WordEntity> {
    val _sql: String = "SELECT w.* FROM words w INNER JOIN wrong_states s ON s.wordbookId = w.wordbookId AND s.wordId = w.wordId WHERE w.wordbookId = ? AND s.resolved = 0 ORDER BY s.wrongCount DESC, s.lastWrongAt DESC LIMIT ?"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<WordEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_WordEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unresolvedWrongEntitiesBetween(wordbookId: String, start: Long, end: Long, limit: Int): List<WordEntity> {
    val _sql: String = "SELECT w.* FROM words w INNER JOIN wrong_states s ON s.wordbookId = w.wordbookId AND s.wordId = w.wordId WHERE w.wordbookId = ? AND s.resolved = 0 AND s.lastWrongAt >= ? AND s.lastWrongAt <= ? ORDER BY s.lastWrongAt DESC LIMIT ?"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, start)
        _argIndex = 3
        _stmt.bindLong(_argIndex, end)
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<WordEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_WordEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unresolvedWrongCount(wordbookId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM wrong_states WHERE wordbookId = ? AND resolved = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun uncertainLearningCount(wordbookId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM learning_flags WHERE wordbookId = ? AND uncertain = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun uncertainLearningEntities(wordbookId: String, limit: Int): List<WordEntity> {
    val _sql: String = "SELECT w.* FROM words w INNER JOIN learning_flags f ON f.wordbookId = w.wordbookId AND f.wordId = w.wordId WHERE w.wordbookId = ? AND f.uncertain = 1 ORDER BY f.uncertainAt DESC LIMIT ?"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<WordEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_WordEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allUnresolvedWrongWords(): List<WordWithWrong> {
    val _sql: String = "SELECT s.wordbookId, b.name AS wordbookName, s.wordId, w.spelling, w.meaning, s.wrongCount, s.lastWrongAt, s.correctStreak FROM wrong_states s INNER JOIN words w ON w.wordbookId = s.wordbookId AND w.wordId = s.wordId INNER JOIN wordbooks b ON b.id = s.wordbookId WHERE s.resolved = 0 ORDER BY s.lastWrongAt DESC"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<WordWithWrong> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_WordWithWrong(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allArchivedWrongWords(): List<ArchivedWrongWord> {
    val _sql: String = "SELECT s.wordbookId, b.name AS wordbookName, s.wordId, w.spelling, w.meaning, s.wrongCount, s.lastWrongAt, s.correctStreak, s.resolutionReason, s.resolvedAt FROM wrong_states s INNER JOIN words w ON w.wordbookId = s.wordbookId AND w.wordId = s.wordId INNER JOIN wordbooks b ON b.id = s.wordbookId WHERE s.resolved = 1 ORDER BY s.lastWrongAt DESC"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<ArchivedWrongWord> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_ArchivedWrongWord(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allWrongStatesForBackup(): List<WrongStateEntity> {
    val _sql: String = "SELECT * FROM wrong_states ORDER BY wordbookId, wordId"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<WrongStateEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_WrongStateEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insertWrongStates(states: List<WrongStateEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWrongStateEntity.insert(_connection, states)
  }

  public override suspend fun clearWrongStates(): Unit {
    val _sql: String = "DELETE FROM wrong_states"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun archiveWrongState(wordbookId: String, wordId: Int, reason: String, archivedAt: Long): Int {
    val _sql: String = "UPDATE wrong_states SET resolved = 1, resolutionReason = ?, resolvedAt = ? WHERE wordbookId = ? AND wordId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, reason)
        _argIndex = 2
        _stmt.bindLong(_argIndex, archivedAt)
        _argIndex = 3
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, wordId.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun restoreWrongState(wordbookId: String, wordId: Int): Int {
    val _sql: String = "UPDATE wrong_states SET resolved = 0, correctStreak = 0 WHERE wordbookId = ? AND wordId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, wordId.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun reopenLegacyCorrectedWrongStates(): Int {
    val _sql: String = "UPDATE wrong_states SET resolved = 0, correctStreak = 0 WHERE resolved = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteWordWrongState(wordbookId: String, wordId: Int): Unit {
    val _sql: String = "DELETE FROM wrong_states WHERE wordbookId = ? AND wordId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, wordId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun studyEventsForAttempts(attemptIds: List<String>): List<StudyEventEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM study_events WHERE attemptId IN (")
    val _inputSize: Int = attemptIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in attemptIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _result: MutableList<StudyEventEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_StudyEventEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun eventsBetween(startInclusive: Long, endExclusive: Long): List<StudyEventEntity> {
    val _sql: String = "SELECT * FROM study_events WHERE answeredAt >= ? AND answeredAt < ? ORDER BY answeredAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, startInclusive)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endExclusive)
        val _result: MutableList<StudyEventEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_StudyEventEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insertStudyEventIgnore(event: StudyEventEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfStudyEventEntity.insertAndReturnId(_connection, event)
  }

  public override suspend fun latestStudyAtBefore(before: Long): Long? {
    val _sql: String = "SELECT MAX(answeredAt) FROM study_events WHERE answeredAt <= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, before)
        if (_stmt.step() && !_stmt.isNull(0)) _stmt.getLong(0) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun distinctStudiedWordCount(): Int {
    val _sql: String = "SELECT COUNT(DISTINCT wordbookId || ':' || wordId) FROM study_events"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun studyEventCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM study_events"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun studyEventCountByMode(wordbookId: String, mode: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM study_events WHERE wordbookId = ? AND mode = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindText(_argIndex, mode)
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allStudyEventsForBackup(): List<StudyEventEntity> {
    val _sql: String = "SELECT * FROM study_events ORDER BY wordbookId, wordId, answeredAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<StudyEventEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_StudyEventEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insertStudyEvents(events: List<StudyEventEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfStudyEventEntity_1.insert(_connection, events)
  }

  public override suspend fun clearStudyEvents(): Unit {
    val _sql: String = "DELETE FROM study_events"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun dueReviewCount(wordbookId: String, today: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM words w JOIN review_states r ON r.wordbookId = w.wordbookId AND r.wordId = w.wordId WHERE w.wordbookId = ? AND r.dueDate <= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindText(_argIndex, today)
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun dueReviewWords(wordbookId: String, today: String): List<WordEntity> {
    val _sql: String = "SELECT w.* FROM words w JOIN review_states r ON r.wordbookId = w.wordbookId AND r.wordId = w.wordId WHERE w.wordbookId = ? AND r.dueDate <= ? ORDER BY r.dueDate, w.wordId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindText(_argIndex, today)
        val _result: MutableList<WordEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_WordEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun newEligibleWords(wordbookId: String): List<WordEntity> {
    val _sql: String = "SELECT * FROM words WHERE wordbookId = ? AND NOT EXISTS (SELECT 1 FROM learning_flags f WHERE f.wordbookId = words.wordbookId AND f.wordId = words.wordId AND (f.archived = 1 OR f.uncertain = 1)) AND NOT EXISTS (SELECT 1 FROM review_states r WHERE r.wordbookId = words.wordbookId AND r.wordId = words.wordId) ORDER BY wordId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        val _result: MutableList<WordEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_WordEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun searchWords(likeQuery: String, limit: Int): Flow<List<WordSearchMatch>> {
    val _sql: String = "SELECT DISTINCT w.*, b.name AS wordbookName, b.builtIn AS builtIn, b.archived AS bookArchived FROM words w INNER JOIN wordbooks b ON b.id = w.wordbookId WHERE w.normalizedSpelling LIKE ? ESCAPE '\\' ORDER BY w.wordbookId, w.wordId LIMIT ?"
    return createFlow(__db, false, arrayOf("wordbooks", "words")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, likeQuery)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<WordSearchMatch> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_WordSearchMatch(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun archivedLearningWords(): List<LearningFlaggedWord> {
    val _sql: String = "SELECT f.wordbookId, b.name AS wordbookName, f.wordId, w.spelling, w.phonetic, w.meaning, w.example, f.archived, f.uncertain, f.archivedAt, f.uncertainAt FROM learning_flags f INNER JOIN words w ON w.wordbookId = f.wordbookId AND w.wordId = f.wordId INNER JOIN wordbooks b ON b.id = f.wordbookId WHERE f.archived = 1 ORDER BY f.wordbookId, f.wordId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<LearningFlaggedWord> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_LearningFlaggedWord(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun archivedWordIds(wordbookId: String): List<Int> {
    val _sql: String = "SELECT wordId FROM learning_flags WHERE wordbookId = ? AND archived = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        val _result: MutableList<Int> = mutableListOf()
        while (_stmt.step()) {
          _result.add(_stmt.getLong(0).toInt())
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun uncertainLearningWords(): List<LearningFlaggedWord> {
    val _sql: String = "SELECT f.wordbookId, b.name AS wordbookName, f.wordId, w.spelling, w.phonetic, w.meaning, w.example, f.archived, f.uncertain, f.archivedAt, f.uncertainAt FROM learning_flags f INNER JOIN words w ON w.wordbookId = f.wordbookId AND w.wordId = f.wordId INNER JOIN wordbooks b ON b.id = f.wordbookId WHERE f.uncertain = 1 ORDER BY f.wordbookId, f.uncertainAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<LearningFlaggedWord> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_LearningFlaggedWord(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun recentWordLearningFacts(limit: Int): List<WordLearningFact> {
    val _sql: String = """
        SELECT
          w.spelling, w.meaning, b.name AS wordbookName,
          COUNT(*) AS answerCount,
          SUM(CASE WHEN e.isCorrect = 0 THEN 1 ELSE 0 END) AS wrongCount,
          MAX(e.answeredAt) AS lastAnsweredAt
        FROM study_events e
        JOIN words w ON w.wordbookId = e.wordbookId AND w.wordId = e.wordId
        JOIN wordbooks b ON b.id = e.wordbookId
        GROUP BY e.wordbookId, e.wordId
        ORDER BY lastAnsweredAt DESC, e.wordId ASC
        LIMIT ?
        """
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<WordLearningFact> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_WordLearningFact(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun recentWrongAnswerFacts(limit: Int): List<WordLearningFact> {
    val _sql: String = """
        SELECT
          w.spelling, w.meaning, b.name AS wordbookName,
          COALESCE(e.answerCount, 0) AS answerCount, s.wrongCount AS wrongCount,
          COALESCE(e.lastAnsweredAt, s.lastWrongAt) AS lastAnsweredAt
        FROM wrong_states s
        JOIN words w ON w.wordbookId = s.wordbookId AND w.wordId = s.wordId
        JOIN wordbooks b ON b.id = s.wordbookId
        LEFT JOIN (
          SELECT wordbookId, wordId, COUNT(*) AS answerCount, MAX(answeredAt) AS lastAnsweredAt
          FROM study_events GROUP BY wordbookId, wordId
        ) e ON e.wordbookId = s.wordbookId AND e.wordId = s.wordId
        ORDER BY s.lastWrongAt DESC, w.wordId ASC
        LIMIT ?
        """
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<WordLearningFact> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_WordLearningFact(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearWords(): Unit {
    val _sql: String = "DELETE FROM words"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allDistractorWords(): List<WordEntity> {
    val _sql: String = "SELECT * FROM words"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<WordEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_WordEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun reminderCounts(wordbookId: String, today: String): ReminderCounts {
    val _sql: String = """
        SELECT
          SUM(CASE WHEN w.wordbookId IS NOT NULL
            AND r.wordId IS NULL THEN 1 ELSE 0 END) AS neverLearned,
          SUM(CASE WHEN r.dueDate IS NOT NULL
            AND r.dueDate <= ? THEN 1 ELSE 0 END) AS due,
          COUNT(DISTINCT CASE WHEN s.resolved = 0
            THEN w.wordbookId || ':' || w.wordId END) AS wrong
        FROM words w
        LEFT JOIN review_states r ON r.wordbookId = w.wordbookId AND r.wordId = w.wordId
        LEFT JOIN wrong_states s ON s.wordbookId = w.wordbookId AND s.wordId = w.wordId
        WHERE w.wordbookId = ?
          AND NOT EXISTS (
            SELECT 1 FROM learning_flags f WHERE f.wordbookId = w.wordbookId AND f.wordId = w.wordId
          )
        """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, today)
        _argIndex = 2
        _stmt.bindText(_argIndex, wordbookId)
        _stmt.step()
        __statementConverter_ReminderCounts(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countNormalizedSpelling(wordbookId: String, normalizedSpelling: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM words WHERE wordbookId = ? AND normalizedSpelling = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindText(_argIndex, normalizedSpelling)
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun legacySpellingDuplicates(wordbookId: String): List<WordEntity> {
    val _sql: String = "SELECT * FROM words WHERE wordbookId = ? AND normalizedSpelling IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        val _result: MutableList<WordEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__statementConverter_WordEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countWordbooks(wordbookId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM wordbooks WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun nextWordId(wordbookId: String): Int {
    val _sql: String = "SELECT COALESCE(MAX(wordId), 0) + 1 FROM words WHERE wordbookId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  // Row readers: each result type is read by column name, so a query may list its columns in any
  // order; SQLite stores booleans as 0 and 1.

  private fun __statementConverter_WordbookEntity(statement: SQLiteStatement): WordbookEntity =
      WordbookEntity(
        id = statement.getText(getColumnIndexOrThrow(statement, "id")),
        name = statement.getText(getColumnIndexOrThrow(statement, "name")),
        builtIn = statement.getLong(getColumnIndexOrThrow(statement, "builtIn")).toInt() != 0,
        archived = statement.getLong(getColumnIndexOrThrow(statement, "archived")).toInt() != 0,
        taskEnabled = statement.getLong(getColumnIndexOrThrow(statement, "taskEnabled")).toInt() != 0,
        createdAt = statement.getLong(getColumnIndexOrThrow(statement, "createdAt")),
      )

  private fun __statementConverter_WordEntity(statement: SQLiteStatement): WordEntity = WordEntity(
    wordbookId = statement.getText(getColumnIndexOrThrow(statement, "wordbookId")),
    wordId = statement.getLong(getColumnIndexOrThrow(statement, "wordId")).toInt(),
    spelling = statement.getText(getColumnIndexOrThrow(statement, "spelling")),
    phonetic = __nullableText(statement, getColumnIndexOrThrow(statement, "phonetic")),
    meaning = statement.getText(getColumnIndexOrThrow(statement, "meaning")),
    example = __nullableText(statement, getColumnIndexOrThrow(statement, "example")),
    normalizedSpelling = __nullableText(statement, getColumnIndexOrThrow(statement, "normalizedSpelling")),
  )

  private fun __statementConverter_ReviewStateEntity(statement: SQLiteStatement): ReviewStateEntity =
      ReviewStateEntity(
        wordbookId = statement.getText(getColumnIndexOrThrow(statement, "wordbookId")),
        wordId = statement.getLong(getColumnIndexOrThrow(statement, "wordId")).toInt(),
        level = statement.getLong(getColumnIndexOrThrow(statement, "level")).toInt(),
        intervalDays = statement.getLong(getColumnIndexOrThrow(statement, "intervalDays")).toInt(),
        dueDate = statement.getText(getColumnIndexOrThrow(statement, "dueDate")),
        correctCount = statement.getLong(getColumnIndexOrThrow(statement, "correctCount")).toInt(),
        wrongCount = statement.getLong(getColumnIndexOrThrow(statement, "wrongCount")).toInt(),
        lastAnsweredAt = statement.getLong(getColumnIndexOrThrow(statement, "lastAnsweredAt")),
        lastReviewLocalDate = __nullableText(statement, getColumnIndexOrThrow(statement, "lastReviewLocalDate")),
      )

  private fun __statementConverter_LearningFlagEntity(statement: SQLiteStatement): LearningFlagEntity =
      LearningFlagEntity(
        wordbookId = statement.getText(getColumnIndexOrThrow(statement, "wordbookId")),
        wordId = statement.getLong(getColumnIndexOrThrow(statement, "wordId")).toInt(),
        archived = statement.getLong(getColumnIndexOrThrow(statement, "archived")).toInt() != 0,
        uncertain = statement.getLong(getColumnIndexOrThrow(statement, "uncertain")).toInt() != 0,
        archivedAt = __nullableLong(statement, getColumnIndexOrThrow(statement, "archivedAt")),
        uncertainAt = __nullableLong(statement, getColumnIndexOrThrow(statement, "uncertainAt")),
      )

  private fun __statementConverter_WrongStateEntity(statement: SQLiteStatement): WrongStateEntity =
      WrongStateEntity(
        wordbookId = statement.getText(getColumnIndexOrThrow(statement, "wordbookId")),
        wordId = statement.getLong(getColumnIndexOrThrow(statement, "wordId")).toInt(),
        wrongCount = statement.getLong(getColumnIndexOrThrow(statement, "wrongCount")).toInt(),
        firstWrongAt = statement.getLong(getColumnIndexOrThrow(statement, "firstWrongAt")),
        lastWrongAt = statement.getLong(getColumnIndexOrThrow(statement, "lastWrongAt")),
        resolved = statement.getLong(getColumnIndexOrThrow(statement, "resolved")).toInt() != 0,
        resolutionReason = __nullableText(statement, getColumnIndexOrThrow(statement, "resolutionReason")),
        resolvedAt = __nullableLong(statement, getColumnIndexOrThrow(statement, "resolvedAt")),
        correctStreak = statement.getLong(getColumnIndexOrThrow(statement, "correctStreak")).toInt(),
      )

  private fun __statementConverter_StudyEventEntity(statement: SQLiteStatement): StudyEventEntity =
      StudyEventEntity(
        eventId = statement.getLong(getColumnIndexOrThrow(statement, "eventId")),
        attemptId = statement.getText(getColumnIndexOrThrow(statement, "attemptId")),
        wordbookId = statement.getText(getColumnIndexOrThrow(statement, "wordbookId")),
        wordId = statement.getLong(getColumnIndexOrThrow(statement, "wordId")).toInt(),
        answeredAt = statement.getLong(getColumnIndexOrThrow(statement, "answeredAt")),
        isCorrect = statement.getLong(getColumnIndexOrThrow(statement, "isCorrect")).toInt() != 0,
        isNew = statement.getLong(getColumnIndexOrThrow(statement, "isNew")).toInt() != 0,
        mode = statement.getText(getColumnIndexOrThrow(statement, "mode")),
      )

  private fun __statementConverter_WordWithWrongCount(statement: SQLiteStatement): WordWithWrongCount =
      WordWithWrongCount(
        wordbookId = statement.getText(getColumnIndexOrThrow(statement, "wordbookId")),
        wordId = statement.getLong(getColumnIndexOrThrow(statement, "wordId")).toInt(),
        spelling = statement.getText(getColumnIndexOrThrow(statement, "spelling")),
        phonetic = __nullableText(statement, getColumnIndexOrThrow(statement, "phonetic")),
        meaning = statement.getText(getColumnIndexOrThrow(statement, "meaning")),
        example = __nullableText(statement, getColumnIndexOrThrow(statement, "example")),
        wrongCount = statement.getLong(getColumnIndexOrThrow(statement, "wrongCount")).toInt(),
      )

  private fun __statementConverter_WordWithWrong(statement: SQLiteStatement): WordWithWrong =
      WordWithWrong(
        wordbookId = statement.getText(getColumnIndexOrThrow(statement, "wordbookId")),
        wordbookName = statement.getText(getColumnIndexOrThrow(statement, "wordbookName")),
        wordId = statement.getLong(getColumnIndexOrThrow(statement, "wordId")).toInt(),
        spelling = statement.getText(getColumnIndexOrThrow(statement, "spelling")),
        meaning = statement.getText(getColumnIndexOrThrow(statement, "meaning")),
        wrongCount = statement.getLong(getColumnIndexOrThrow(statement, "wrongCount")).toInt(),
        lastWrongAt = statement.getLong(getColumnIndexOrThrow(statement, "lastWrongAt")),
        correctStreak = statement.getLong(getColumnIndexOrThrow(statement, "correctStreak")).toInt(),
      )

  private fun __statementConverter_ArchivedWrongWord(statement: SQLiteStatement): ArchivedWrongWord =
      ArchivedWrongWord(
        wordbookId = statement.getText(getColumnIndexOrThrow(statement, "wordbookId")),
        wordbookName = statement.getText(getColumnIndexOrThrow(statement, "wordbookName")),
        wordId = statement.getLong(getColumnIndexOrThrow(statement, "wordId")).toInt(),
        spelling = statement.getText(getColumnIndexOrThrow(statement, "spelling")),
        meaning = statement.getText(getColumnIndexOrThrow(statement, "meaning")),
        wrongCount = statement.getLong(getColumnIndexOrThrow(statement, "wrongCount")).toInt(),
        lastWrongAt = statement.getLong(getColumnIndexOrThrow(statement, "lastWrongAt")),
        correctStreak = statement.getLong(getColumnIndexOrThrow(statement, "correctStreak")).toInt(),
        resolutionReason = __nullableText(statement, getColumnIndexOrThrow(statement, "resolutionReason")),
        resolvedAt = __nullableLong(statement, getColumnIndexOrThrow(statement, "resolvedAt")),
      )

  private fun __statementConverter_LearningFlaggedWord(statement: SQLiteStatement): LearningFlaggedWord =
      LearningFlaggedWord(
        wordbookId = statement.getText(getColumnIndexOrThrow(statement, "wordbookId")),
        wordbookName = statement.getText(getColumnIndexOrThrow(statement, "wordbookName")),
        wordId = statement.getLong(getColumnIndexOrThrow(statement, "wordId")).toInt(),
        spelling = statement.getText(getColumnIndexOrThrow(statement, "spelling")),
        phonetic = __nullableText(statement, getColumnIndexOrThrow(statement, "phonetic")),
        meaning = statement.getText(getColumnIndexOrThrow(statement, "meaning")),
        example = __nullableText(statement, getColumnIndexOrThrow(statement, "example")),
        archived = statement.getLong(getColumnIndexOrThrow(statement, "archived")).toInt() != 0,
        uncertain = statement.getLong(getColumnIndexOrThrow(statement, "uncertain")).toInt() != 0,
        archivedAt = __nullableLong(statement, getColumnIndexOrThrow(statement, "archivedAt")),
        uncertainAt = __nullableLong(statement, getColumnIndexOrThrow(statement, "uncertainAt")),
      )

  private fun __statementConverter_WordSearchMatch(statement: SQLiteStatement): WordSearchMatch =
      WordSearchMatch(
        word = __statementConverter_WordEntity(statement),
        wordbookName = statement.getText(getColumnIndexOrThrow(statement, "wordbookName")),
        builtIn = statement.getLong(getColumnIndexOrThrow(statement, "builtIn")).toInt() != 0,
        bookArchived = statement.getLong(getColumnIndexOrThrow(statement, "bookArchived")).toInt() != 0,
      )

  private fun __statementConverter_WordLearningFact(statement: SQLiteStatement): WordLearningFact =
      WordLearningFact(
        spelling = statement.getText(getColumnIndexOrThrow(statement, "spelling")),
        meaning = statement.getText(getColumnIndexOrThrow(statement, "meaning")),
        wordbookName = statement.getText(getColumnIndexOrThrow(statement, "wordbookName")),
        answerCount = statement.getLong(getColumnIndexOrThrow(statement, "answerCount")).toInt(),
        wrongCount = statement.getLong(getColumnIndexOrThrow(statement, "wrongCount")).toInt(),
        lastAnsweredAt = statement.getLong(getColumnIndexOrThrow(statement, "lastAnsweredAt")),
      )

  // SUM over no rows is NULL, which getLong reads as 0.
  private fun __statementConverter_ReminderCounts(statement: SQLiteStatement): ReminderCounts =
      ReminderCounts(
        due = statement.getLong(getColumnIndexOrThrow(statement, "due")).toInt(),
        wrong = statement.getLong(getColumnIndexOrThrow(statement, "wrong")).toInt(),
      )

  private fun __nullableText(statement: SQLiteStatement, index: Int): String? =
      if (statement.isNull(index)) null else statement.getText(index)

  private fun __nullableLong(statement: SQLiteStatement, index: Int): Long? =
      if (statement.isNull(index)) null else statement.getLong(index)

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
