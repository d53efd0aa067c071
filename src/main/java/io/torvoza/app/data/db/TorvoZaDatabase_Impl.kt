package io.torvoza.app.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.Lazy
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress("UNCHECKED_CAST", "LocalVariableName", "ReplaceJavaStaticMethodWithKotlinAnalog")
public class TorvoZaDatabase_Impl : TorvoZaDatabase() {
  private val _torvoZaDao: Lazy<TorvoZaDao> = lazy {
    TorvoZaDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(8,
        "d55f03acba33078bf2fbb88f8feb816f", "796586ea7d72b7aa72504dd347be7605") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `wordbooks` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `builtIn` INTEGER NOT NULL, `archived` INTEGER NOT NULL DEFAULT 0, `taskEnabled` INTEGER NOT NULL DEFAULT 1, `createdAt` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `words` (`wordbookId` TEXT NOT NULL, `wordId` INTEGER NOT NULL, `spelling` TEXT NOT NULL, `phonetic` TEXT, `meaning` TEXT NOT NULL, `example` TEXT, `normalizedSpelling` TEXT, PRIMARY KEY(`wordbookId`, `wordId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_words_spelling` ON `words` (`spelling`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_words_wordbookId_normalizedSpelling` ON `words` (`wordbookId`, `normalizedSpelling`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `study_events` (`eventId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `attemptId` TEXT NOT NULL, `wordbookId` TEXT NOT NULL, `wordId` INTEGER NOT NULL, `answeredAt` INTEGER NOT NULL, `isCorrect` INTEGER NOT NULL, `isNew` INTEGER NOT NULL, `mode` TEXT NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_study_events_answeredAt` ON `study_events` (`answeredAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_study_events_wordbookId_wordId` ON `study_events` (`wordbookId`, `wordId`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_study_events_attemptId` ON `study_events` (`attemptId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `review_states` (`wordbookId` TEXT NOT NULL, `wordId` INTEGER NOT NULL, `level` INTEGER NOT NULL, `intervalDays` INTEGER NOT NULL, `dueDate` TEXT NOT NULL, `correctCount` INTEGER NOT NULL, `wrongCount` INTEGER NOT NULL, `lastAnsweredAt` INTEGER NOT NULL, `lastReviewLocalDate` TEXT, PRIMARY KEY(`wordbookId`, `wordId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_review_states_wordbookId_dueDate` ON `review_states` (`wordbookId`, `dueDate`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `wrong_states` (`wordbookId` TEXT NOT NULL, `wordId` INTEGER NOT NULL, `wrongCount` INTEGER NOT NULL, `firstWrongAt` INTEGER NOT NULL, `lastWrongAt` INTEGER NOT NULL, `resolved` INTEGER NOT NULL, `resolutionReason` TEXT, `resolvedAt` INTEGER, `correctStreak` INTEGER NOT NULL, PRIMARY KEY(`wordbookId`, `wordId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `learning_flags` (`wordbookId` TEXT NOT NULL, `wordId` INTEGER NOT NULL, `archived` INTEGER NOT NULL DEFAULT 0, `uncertain` INTEGER NOT NULL DEFAULT 0, `archivedAt` INTEGER, `uncertainAt` INTEGER, PRIMARY KEY(`wordbookId`, `wordId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_learning_flags_archived` ON `learning_flags` (`archived`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_learning_flags_uncertain` ON `learning_flags` (`uncertain`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd55f03acba33078bf2fbb88f8feb816f')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `wordbooks`")
        connection.execSQL("DROP TABLE IF EXISTS `words`")
        connection.execSQL("DROP TABLE IF EXISTS `study_events`")
        connection.execSQL("DROP TABLE IF EXISTS `review_states`")
        connection.execSQL("DROP TABLE IF EXISTS `wrong_states`")
        connection.execSQL("DROP TABLE IF EXISTS `learning_flags`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit =
          dropFtsSyncTriggers(connection)

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsWordbooks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWordbooks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsWordbooks.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsWordbooks.put("builtIn", TableInfo.Column("builtIn", "INTEGER", true, 0, null, 1))
        _columnsWordbooks.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, "0", 1))
        _columnsWordbooks.put("taskEnabled", TableInfo.Column("taskEnabled", "INTEGER", true, 0,
            "1", 1))
        _columnsWordbooks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, "0",
            1))
        val _foreignKeysWordbooks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWordbooks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWordbooks: TableInfo = TableInfo("wordbooks", _columnsWordbooks,
            _foreignKeysWordbooks, _indicesWordbooks)
        val _existingWordbooks: TableInfo = read(connection, "wordbooks")
        if (!_infoWordbooks.equals(_existingWordbooks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |wordbooks(io.torvoza.app.data.db.WordbookEntity).
              | Expected:
              |""".trimMargin() + _infoWordbooks + """
              |
              | Found:
              |""".trimMargin() + _existingWordbooks)
        }
        val _columnsWords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWords.put("wordbookId", TableInfo.Column("wordbookId", "TEXT", true, 1, null, 1))
        _columnsWords.put("wordId", TableInfo.Column("wordId", "INTEGER", true, 2, null, 1))
        _columnsWords.put("spelling", TableInfo.Column("spelling", "TEXT", true, 0, null, 1))
        _columnsWords.put("phonetic", TableInfo.Column("phonetic", "TEXT", false, 0, null, 1))
        _columnsWords.put("meaning", TableInfo.Column("meaning", "TEXT", true, 0, null, 1))
        _columnsWords.put("example", TableInfo.Column("example", "TEXT", false, 0, null, 1))
        _columnsWords.put("normalizedSpelling", TableInfo.Column("normalizedSpelling", "TEXT",
            false, 0, null, 1))
        val _foreignKeysWords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWords: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWords.add(TableInfo.Index("index_words_spelling", false, listOf("spelling"),
            listOf("ASC")))
        _indicesWords.add(TableInfo.Index("index_words_wordbookId_normalizedSpelling", true,
            listOf("wordbookId", "normalizedSpelling"), listOf("ASC", "ASC")))
        val _infoWords: TableInfo = TableInfo("words", _columnsWords, _foreignKeysWords, _indicesWords)
        val _existingWords: TableInfo = read(connection, "words")
        if (!_infoWords.equals(_existingWords)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |words(io.torvoza.app.data.db.WordEntity).
              | Expected:
              |""".trimMargin() + _infoWords + """
              |
              | Found:
              |""".trimMargin() + _existingWords)
        }
        val _columnsStudyEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStudyEvents.put("eventId", TableInfo.Column("eventId", "INTEGER", true, 1, null, 1))
        _columnsStudyEvents.put("attemptId", TableInfo.Column("attemptId", "TEXT", true, 0, null, 1))
        _columnsStudyEvents.put("wordbookId", TableInfo.Column("wordbookId", "TEXT", true, 0, null,
            1))
        _columnsStudyEvents.put("wordId", TableInfo.Column("wordId", "INTEGER", true, 0, null, 1))
        _columnsStudyEvents.put("answeredAt", TableInfo.Column("answeredAt", "INTEGER", true, 0,
            null, 1))
        _columnsStudyEvents.put("isCorrect", TableInfo.Column("isCorrect", "INTEGER", true, 0, null,
            1))
        _columnsStudyEvents.put("isNew", TableInfo.Column("isNew", "INTEGER", true, 0, null, 1))
        _columnsStudyEvents.put("mode", TableInfo.Column("mode", "TEXT", true, 0, null, 1))
        val _foreignKeysStudyEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStudyEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesStudyEvents.add(TableInfo.Index("index_study_events_answeredAt", false,
            listOf("answeredAt"), listOf("ASC")))
        _indicesStudyEvents.add(TableInfo.Index("index_study_events_wordbookId_wordId", false,
            listOf("wordbookId", "wordId"), listOf("ASC", "ASC")))
        _indicesStudyEvents.add(TableInfo.Index("index_study_events_attemptId", true,
            listOf("attemptId"), listOf("ASC")))
        val _infoStudyEvents: TableInfo = TableInfo("study_events", _columnsStudyEvents,
            _foreignKeysStudyEvents, _indicesStudyEvents)
        val _existingStudyEvents: TableInfo = read(connection, "study_events")
        if (!_infoStudyEvents.equals(_existingStudyEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |study_events(io.torvoza.app.data.db.StudyEventEntity).
              | Expected:
              |""".trimMargin() + _infoStudyEvents + """
              |
              | Found:
              |""".trimMargin() + _existingStudyEvents)
        }
        val _columnsReviewStates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReviewStates.put("wordbookId", TableInfo.Column("wordbookId", "TEXT", true, 1, null,
            1))
        _columnsReviewStates.put("wordId", TableInfo.Column("wordId", "INTEGER", true, 2, null, 1))
        _columnsReviewStates.put("level", TableInfo.Column("level", "INTEGER", true, 0, null, 1))
        _columnsReviewStates.put("intervalDays", TableInfo.Column("intervalDays", "INTEGER", true,
            0, null, 1))
        _columnsReviewStates.put("dueDate", TableInfo.Column("dueDate", "TEXT", true, 0, null, 1))
        _columnsReviewStates.put("correctCount", TableInfo.Column("correctCount", "INTEGER", true,
            0, null, 1))
        _columnsReviewStates.put("wrongCount", TableInfo.Column("wrongCount", "INTEGER", true, 0,
            null, 1))
        _columnsReviewStates.put("lastAnsweredAt", TableInfo.Column("lastAnsweredAt", "INTEGER",
            true, 0, null, 1))
        _columnsReviewStates.put("lastReviewLocalDate", TableInfo.Column("lastReviewLocalDate",
            "TEXT", false, 0, null, 1))
        val _foreignKeysReviewStates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReviewStates: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesReviewStates.add(TableInfo.Index("index_review_states_wordbookId_dueDate", false,
            listOf("wordbookId", "dueDate"), listOf("ASC", "ASC")))
        val _infoReviewStates: TableInfo = TableInfo("review_states", _columnsReviewStates,
            _foreignKeysReviewStates, _indicesReviewStates)
        val _existingReviewStates: TableInfo = read(connection, "review_states")
        if (!_infoReviewStates.equals(_existingReviewStates)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |review_states(io.torvoza.app.data.db.ReviewStateEntity).
              | Expected:
              |""".trimMargin() + _infoReviewStates + """
              |
              | Found:
              |""".trimMargin() + _existingReviewStates)
        }
        val _columnsWrongStates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWrongStates.put("wordbookId", TableInfo.Column("wordbookId", "TEXT", true, 1, null,
            1))
        _columnsWrongStates.put("wordId", TableInfo.Column("wordId", "INTEGER", true, 2, null, 1))
        _columnsWrongStates.put("wrongCount", TableInfo.Column("wrongCount", "INTEGER", true, 0,
            null, 1))
        _columnsWrongStates.put("firstWrongAt", TableInfo.Column("firstWrongAt", "INTEGER", true,
            0, null, 1))
        _columnsWrongStates.put("lastWrongAt", TableInfo.Column("lastWrongAt", "INTEGER", true, 0,
            null, 1))
        _columnsWrongStates.put("resolved", TableInfo.Column("resolved", "INTEGER", true, 0, null, 1))
        _columnsWrongStates.put("resolutionReason", TableInfo.Column("resolutionReason", "TEXT",
            false, 0, null, 1))
        _columnsWrongStates.put("resolvedAt", TableInfo.Column("resolvedAt", "INTEGER", false, 0,
            null, 1))
        _columnsWrongStates.put("correctStreak", TableInfo.Column("correctStreak", "INTEGER", true,
            0, null, 1))
        val _foreignKeysWrongStates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWrongStates: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWrongStates: TableInfo = TableInfo("wrong_states", _columnsWrongStates,
            _foreignKeysWrongStates, _indicesWrongStates)
        val _existingWrongStates: TableInfo = read(connection, "wrong_states")
        if (!_infoWrongStates.equals(_existingWrongStates)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |wrong_states(io.torvoza.app.data.db.WrongStateEntity).
              | Expected:
              |""".trimMargin() + _infoWrongStates + """
              |
              | Found:
              |""".trimMargin() + _existingWrongStates)
        }
        val _columnsLearningFlags: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLearningFlags.put("wordbookId", TableInfo.Column("wordbookId", "TEXT", true, 1, null,
            1))
        _columnsLearningFlags.put("wordId", TableInfo.Column("wordId", "INTEGER", true, 2, null, 1))
        _columnsLearningFlags.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, "0", 1))
        _columnsLearningFlags.put("uncertain", TableInfo.Column("uncertain", "INTEGER", true, 0, "0",
            1))
        _columnsLearningFlags.put("archivedAt", TableInfo.Column("archivedAt", "INTEGER", false, 0,
            null, 1))
        _columnsLearningFlags.put("uncertainAt", TableInfo.Column("uncertainAt", "INTEGER", false, 0,
            null, 1))
        val _foreignKeysLearningFlags: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLearningFlags: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLearningFlags.add(TableInfo.Index("index_learning_flags_archived", false,
            listOf("archived"), listOf("ASC")))
        _indicesLearningFlags.add(TableInfo.Index("index_learning_flags_uncertain", false,
            listOf("uncertain"), listOf("ASC")))
        val _infoLearningFlags: TableInfo = TableInfo("learning_flags", _columnsLearningFlags,
            _foreignKeysLearningFlags, _indicesLearningFlags)
        val _existingLearningFlags: TableInfo = read(connection, "learning_flags")
        if (!_infoLearningFlags.equals(_existingLearningFlags)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |learning_flags(io.torvoza.app.data.db.LearningFlagEntity).
              | Expected:
              |""".trimMargin() + _infoLearningFlags + """
              |
              | Found:
              |""".trimMargin() + _existingLearningFlags)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "wordbooks", "words",
        "study_events", "review_states", "wrong_states", "learning_flags")
  }

  public override fun clearAllTables() {
    super.performClear(false, "wordbooks", "words", "study_events", "review_states", "wrong_states",
        "learning_flags")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TorvoZaDao::class, TorvoZaDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun dao(): TorvoZaDao = _torvoZaDao.value
}
