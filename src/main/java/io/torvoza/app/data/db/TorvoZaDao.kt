package io.torvoza.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * Per-word tables are keyed by wordbookId plus wordId, so one wordbook's data spans words,
 * review_states, wrong_states, learning_flags and study_events.
 */
@Dao
interface TorvoZaDao {

    // ---- Wordbooks ----

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWordbook(wordbook: WordbookEntity)

    /**
     * builtIn DESC puts built-in wordbooks (1) before user wordbooks (0), and name orders within
     * each group. Archived wordbooks are excluded.
     */
    @Query("SELECT * FROM wordbooks WHERE archived = 0 ORDER BY builtIn DESC, name")
    suspend fun allWordbooks(): List<WordbookEntity>

    @Query("SELECT * FROM wordbooks ORDER BY builtIn DESC, name")
    suspend fun allWordbooksIncludingArchived(): List<WordbookEntity>

    @Query("SELECT * FROM wordbooks WHERE id = :wordbookId")
    suspend fun wordbook(wordbookId: String): WordbookEntity?

    @Query("UPDATE wordbooks SET name = :name WHERE id = :wordbookId")
    suspend fun renameWordbookTitle(wordbookId: String, name: String)

    @Query("UPDATE wordbooks SET taskEnabled = :enabled WHERE id = :wordbookId")
    suspend fun setWordbookTaskEnabled(wordbookId: String, enabled: Boolean)

    @Query("UPDATE wordbooks SET archived = :archived WHERE id = :wordbookId")
    suspend fun setWordbookArchived(wordbookId: String, archived: Boolean)

    /**
     * Only the wordbooks row changes. The words, review_states, wrong_states, learning_flags and
     * study_events rows keep pointing at fromId unless their own rename queries run alongside this
     * one.
     */
    @Query("UPDATE wordbooks SET id = :toId WHERE id = :fromId")
    suspend fun renameWordbook(fromId: String, toId: String)

    /**
     * Built-in wordbooks are never deleted here, and for a built-in id nothing is removed. Per-word
     * rows are removed only by the deleteXForWordbook queries.
     */
    @Query("DELETE FROM wordbooks WHERE id = :wordbookId AND builtIn = 0")
    suspend fun deleteUserWordbook(wordbookId: String)

    @Query("DELETE FROM wordbooks")
    suspend fun clearWordbooks()

    @Query("UPDATE study_events SET wordbookId = :toId WHERE wordbookId = :fromId")
    suspend fun renameStudyEventsWordbook(fromId: String, toId: String)

    @Query("UPDATE words SET wordbookId = :toId WHERE wordbookId = :fromId")
    suspend fun renameWordsWordbook(fromId: String, toId: String)

    @Query("UPDATE review_states SET wordbookId = :toId WHERE wordbookId = :fromId")
    suspend fun renameReviewStatesWordbook(fromId: String, toId: String)

    @Query("UPDATE wrong_states SET wordbookId = :toId WHERE wordbookId = :fromId")
    suspend fun renameWrongStatesWordbook(fromId: String, toId: String)

    @Query("UPDATE learning_flags SET wordbookId = :toId WHERE wordbookId = :fromId")
    suspend fun renameLearningFlagsWordbook(fromId: String, toId: String)

    @Query("DELETE FROM words WHERE wordbookId = :wordbookId")
    suspend fun deleteWordsForWordbook(wordbookId: String)

    @Query("DELETE FROM review_states WHERE wordbookId = :wordbookId")
    suspend fun deleteReviewStatesForWordbook(wordbookId: String)

    @Query("DELETE FROM wrong_states WHERE wordbookId = :wordbookId")
    suspend fun deleteWrongStatesForWordbook(wordbookId: String)

    @Query("DELETE FROM learning_flags WHERE wordbookId = :wordbookId")
    suspend fun deleteLearningFlagsForWordbook(wordbookId: String)

    @Query("SELECT COUNT(*) FROM words WHERE wordbookId = :wordbookId")
    suspend fun countWords(wordbookId: String): Int

    @Query("SELECT COUNT(*) FROM learning_flags WHERE wordbookId = :wordbookId AND archived = 1")
    suspend fun learnedWordCount(wordbookId: String): Int

    // ---- Words ----

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertWords(words: List<WordEntity>)

    /**
     * ABORT: an existing (wordbookId, wordId) makes the insert throw instead of replacing the row.
     * insertWords behaves the same, so restoring into a non-empty table fails.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertNewWord(word: WordEntity)

    @Query("SELECT * FROM words WHERE wordbookId = :wordbookId ORDER BY wordId")
    suspend fun allWords(wordbookId: String): List<WordEntity>

    @Query("SELECT COUNT(*) FROM words WHERE wordbookId = :wordbookId")
    suspend fun wordCount(wordbookId: String): Int

    /**
     * The left join keeps words that have no wrong state, and COALESCE reports them with
     * wrongCount 0.
     */
    @Query(
        "SELECT w.*, COALESCE(s.wrongCount, 0) AS wrongCount FROM words w " +
            "LEFT JOIN wrong_states s ON s.wordbookId = w.wordbookId AND s.wordId = w.wordId " +
            "WHERE w.wordbookId = :wordbookId ORDER BY w.wordId"
    )
    suspend fun allWordsWithWrongCount(wordbookId: String): List<WordWithWrongCount>

    @Query("SELECT COUNT(*) FROM words WHERE wordbookId = :wordbookId")
    suspend fun countWordsForMigration(wordbookId: String): Int

    @Query("SELECT * FROM words ORDER BY wordbookId, wordId")
    suspend fun allWordsForBackup(): List<WordEntity>

    @Query("SELECT * FROM words WHERE wordbookId = :wordbookId AND wordId = :wordId")
    suspend fun word(wordbookId: String, wordId: Int): WordEntity?

    @Query("SELECT * FROM words WHERE spelling = :spelling ORDER BY wordbookId, wordId")
    suspend fun wordsWithSpelling(spelling: String): List<WordEntity>

    /**
     * Only a legacy duplicate, whose normalizedSpelling MIGRATION_6_7 left NULL, changes. Returns
     * the number of rows changed, so 0 means no such word or no match.
     */
    @Query(
        "UPDATE words SET normalizedSpelling = :normalizedSpelling " +
            "WHERE wordbookId = :wordbookId AND wordId = :wordId AND " +
            "normalizedSpelling IS NULL"
    )
    suspend fun promoteLegacySpelling(
        wordbookId: String,
        wordId: Int,
        normalizedSpelling: String,
    ): Int

    /**
     * Words whose spelling matches 'legacySpelling_%' are left untouched. Returns the number of
     * rows updated, and 0 covers both a missing word and a blocked one.
     */
    @Query(
        "UPDATE words SET spelling = :spelling, phonetic = :phonetic, meaning = :meaning, " +
            "example = :example, normalizedSpelling = :normalizedSpelling " +
            "WHERE wordbookId = :wordbookId AND wordId = :wordId AND " +
            "spelling NOT LIKE 'legacySpelling_%'"
    )
    suspend fun updateWordDetails(
        wordbookId: String,
        wordId: Int,
        spelling: String,
        phonetic: String?,
        meaning: String,
        example: String?,
        normalizedSpelling: String?,
    ): Int

    /**
     * Returns the number of rows deleted, 0 when the word does not exist. The word's review state,
     * wrong state and learning flag are removed by separate queries.
     */
    @Query("DELETE FROM words WHERE wordbookId = :wordbookId AND wordId = :wordId")
    suspend fun deleteWord(wordbookId: String, wordId: Int): Int

    // ---- Review states ----

    @Query("SELECT * FROM review_states WHERE wordbookId = :wordbookId AND wordId = :wordId")
    suspend fun reviewState(wordbookId: String, wordId: Int): ReviewStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertReviewState(state: ReviewStateEntity)

    @Query("SELECT * FROM review_states ORDER BY wordbookId, wordId")
    suspend fun allReviewStatesForBackup(): List<ReviewStateEntity>

    /**
     * REPLACE: a restored row overwrites any existing row with the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReviewStates(states: List<ReviewStateEntity>)

    @Query("DELETE FROM review_states")
    suspend fun clearReviewStates()

    @Query("DELETE FROM review_states WHERE wordbookId = :wordbookId AND wordId = :wordId")
    suspend fun deleteWordReview(wordbookId: String, wordId: Int)

    /**
     * intervalDays is reset to 0 together with the new date. A word without a review state is not
     * affected.
     */
    @Query(
        "UPDATE review_states SET dueDate = :reviewDueDate, " +
            "intervalDays = 0 WHERE wordbookId = :wordbookId AND wordId = :wordId"
    )
    suspend fun postponeReviewUntil(wordbookId: String, wordId: Int, reviewDueDate: String)

    // ---- Learning flags ----

    @Query("SELECT * FROM learning_flags WHERE wordbookId = :wordbookId AND wordId = :wordId")
    suspend fun learningFlag(wordbookId: String, wordId: Int): LearningFlagEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertLearningFlag(flag: LearningFlagEntity)

    @Query("SELECT * FROM learning_flags ORDER BY wordbookId, wordId")
    suspend fun allLearningFlagsForBackup(): List<LearningFlagEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLearningFlags(flags: List<LearningFlagEntity>)

    @Query("DELETE FROM learning_flags")
    suspend fun clearLearningFlags()

    @Query("DELETE FROM learning_flags WHERE wordbookId = :wordbookId AND wordId = :wordId")
    suspend fun deleteWordLearningFlag(wordbookId: String, wordId: Int)

    // ---- Wrong states ----

    @Query("SELECT * FROM wrong_states WHERE wordbookId = :wordbookId AND wordId = :wordId")
    suspend fun wrongState(wordbookId: String, wordId: Int): WrongStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertWrongState(state: WrongStateEntity)

    /**
     * Emits again whenever the queried tables change. Only unresolved states are included, newest
     * mistake first.
     */
    @Transaction
    @Query(
        "SELECT s.wordbookId, b.name AS wordbookName, s.wordId, w.spelling, w.meaning, " +
            "s.wrongCount, s.lastWrongAt, s.correctStreak FROM wrong_states s " +
            "INNER JOIN words w ON w.wordbookId = s.wordbookId AND w.wordId = s.wordId " +
            "INNER JOIN wordbooks b ON b.id = s.wordbookId WHERE s.wordbookId = :wordbookId AND " +
            "s.resolved = 0 ORDER BY s.lastWrongAt DESC"
    )
    fun unresolvedWrongWordsFlow(wordbookId: String): Flow<List<WordWithWrong>>

    @Transaction
    @Query(
        "SELECT s.wordbookId, b.name AS wordbookName, s.wordId, w.spelling, w.meaning, " +
            "s.wrongCount, s.lastWrongAt, s.correctStreak FROM wrong_states s " +
            "INNER JOIN words w ON w.wordbookId = s.wordbookId AND w.wordId = s.wordId " +
            "INNER JOIN wordbooks b ON b.id = s.wordbookId WHERE s.wordbookId = :wordbookId AND " +
            "s.resolved = 0 ORDER BY s.lastWrongAt DESC"
    )
    suspend fun unresolvedWrongWords(wordbookId: String): List<WordWithWrong>

    @Transaction
    @Query(
        "SELECT w.* FROM words w INNER JOIN wrong_states s ON " +
            "s.wordbookId = w.wordbookId AND s.wordId = w.wordId WHERE " +
            "w.wordbookId = :wordbookId AND s.resolved = 0 " +
            "ORDER BY s.lastWrongAt DESC LIMIT :limit"
    )
    suspend fun unresolvedWrongEntities(wordbookId: String, limit: Int): List<WordEntity>

    /**
     * Higher wrong counts rank first, then the most recent mistake.
     */
    @Transaction
    @Query(
        "SELECT w.* FROM words w INNER JOIN wrong_states s ON " +
            "s.wordbookId = w.wordbookId AND s.wordId = w.wordId WHERE " +
            "w.wordbookId = :wordbookId AND s.resolved = 0 " +
            "ORDER BY s.wrongCount DESC, " +
            "s.lastWrongAt DESC LIMIT :limit"
    )
    suspend fun prioritizedUnresolvedWrongEntities(wordbookId: String, limit: Int): List<WordEntity>

    /**
     * start and end are both inclusive, in the same units as lastWrongAt.
     */
    @Transaction
    @Query(
        "SELECT w.* FROM words w INNER JOIN wrong_states s ON " +
            "s.wordbookId = w.wordbookId AND s.wordId = w.wordId WHERE " +
            "w.wordbookId = :wordbookId AND s.resolved = 0 AND " +
            "s.lastWrongAt >= :start AND s.lastWrongAt <= :end " +
            "ORDER BY s.lastWrongAt DESC LIMIT :limit"
    )
    suspend fun unresolvedWrongEntitiesBetween(wordbookId: String, start: Long, end: Long, limit: Int): List<WordEntity>

    @Query("SELECT COUNT(*) FROM wrong_states WHERE wordbookId = :wordbookId AND resolved = 0")
    suspend fun unresolvedWrongCount(wordbookId: String): Int

    @Query("SELECT COUNT(*) FROM learning_flags WHERE wordbookId = :wordbookId AND uncertain = 1")
    suspend fun uncertainLearningCount(wordbookId: String): Int

    @Transaction
    @Query(
        "SELECT w.* FROM words w INNER JOIN learning_flags f ON " +
            "f.wordbookId = w.wordbookId AND f.wordId = w.wordId WHERE " +
            "w.wordbookId = :wordbookId AND f.uncertain = 1 " +
            "ORDER BY f.uncertainAt DESC LIMIT :limit"
    )
    suspend fun uncertainLearningEntities(wordbookId: String, limit: Int): List<WordEntity>

    @Transaction
    @Query(
        "SELECT s.wordbookId, b.name AS wordbookName, s.wordId, w.spelling, w.meaning, " +
            "s.wrongCount, s.lastWrongAt, s.correctStreak FROM wrong_states s " +
            "INNER JOIN words w ON w.wordbookId = s.wordbookId AND w.wordId = s.wordId " +
            "INNER JOIN wordbooks b ON b.id = s.wordbookId WHERE s.resolved = 0 " +
            "ORDER BY s.lastWrongAt DESC"
    )
    suspend fun allUnresolvedWrongWords(): List<WordWithWrong>

    @Transaction
    @Query(
        "SELECT s.wordbookId, b.name AS wordbookName, s.wordId, w.spelling, w.meaning, " +
            "s.wrongCount, s.lastWrongAt, s.correctStreak, s.resolutionReason, s.resolvedAt " +
            "FROM wrong_states s " +
            "INNER JOIN words w ON w.wordbookId = s.wordbookId AND w.wordId = s.wordId " +
            "INNER JOIN wordbooks b ON b.id = s.wordbookId WHERE s.resolved = 1 " +
            "ORDER BY s.lastWrongAt DESC"
    )
    suspend fun allArchivedWrongWords(): List<ArchivedWrongWord>

    @Transaction
    @Query("SELECT * FROM wrong_states ORDER BY wordbookId, wordId")
    suspend fun allWrongStatesForBackup(): List<WrongStateEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWrongStates(states: List<WrongStateEntity>)

    @Query("DELETE FROM wrong_states")
    suspend fun clearWrongStates()

    /**
     * The row is kept as resolved, so it then appears in allArchivedWrongWords. Returns the
     * number of rows changed, which is 0 when the word has no wrong state.
     */
    @Query(
        "UPDATE wrong_states SET resolved = 1, " +
            "resolutionReason = :reason, resolvedAt = :archivedAt " +
            "WHERE wordbookId = :wordbookId AND wordId = :wordId"
    )
    suspend fun archiveWrongState(wordbookId: String, wordId: Int, reason: String, archivedAt: Long): Int

    /**
     * The state is unresolved again with its correct streak back at 0. resolutionReason and
     * resolvedAt keep their old values.
     */
    @Query(
        "UPDATE wrong_states " +
            "SET resolved = 0, correctStreak = 0 " +
            "WHERE wordbookId = :wordbookId AND wordId = :wordId"
    )
    suspend fun restoreWrongState(wordbookId: String, wordId: Int): Int

    /**
     * Applies across all wordbooks and to every resolved state, whatever its resolutionReason.
     * Returns how many states were reopened.
     */
    @Query("UPDATE wrong_states SET resolved = 0, correctStreak = 0 WHERE resolved = 1")
    suspend fun reopenLegacyCorrectedWrongStates(): Int

    @Query("DELETE FROM wrong_states WHERE wordbookId = :wordbookId AND wordId = :wordId")
    suspend fun deleteWordWrongState(wordbookId: String, wordId: Int)

    // ---- Study events / stats ----

    @Query("SELECT * FROM study_events WHERE attemptId IN (:attemptIds)")
    suspend fun studyEventsForAttempts(attemptIds: List<String>): List<StudyEventEntity>

    @Query("SELECT * FROM study_events WHERE answeredAt >= :startInclusive AND answeredAt < :endExclusive ORDER BY answeredAt DESC")
    suspend fun eventsBetween(startInclusive: Long, endExclusive: Long): List<StudyEventEntity>

    /**
     * IGNORE: a row with a duplicate key is dropped without an error, and the returned row id is
     * -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertStudyEventIgnore(event: StudyEventEntity): Long

    /**
     * Returns null when no event occurred at or before the given time, because MAX over no rows is
     * NULL.
     */
    @Query("SELECT MAX(answeredAt) FROM study_events WHERE answeredAt <= :before")
    suspend fun latestStudyAtBefore(before: Long): Long?

    @Query("SELECT COUNT(DISTINCT wordbookId || ':' || wordId) FROM study_events")
    suspend fun distinctStudiedWordCount(): Int

    @Query("SELECT COUNT(*) FROM study_events")
    suspend fun studyEventCount(): Int

    @Query("SELECT COUNT(*) FROM study_events WHERE wordbookId = :wordbookId AND mode = :mode")
    suspend fun studyEventCountByMode(wordbookId: String, mode: String): Int

    @Query("SELECT * FROM study_events ORDER BY wordbookId, wordId, answeredAt")
    suspend fun allStudyEventsForBackup(): List<StudyEventEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStudyEvents(events: List<StudyEventEntity>)

    @Query("DELETE FROM study_events")
    suspend fun clearStudyEvents()

    // ---- Reminders ----
    // Only words with a review state can be due; never-reviewed words are new (newEligibleWords).

    /**
     * Dates are compared as text. This orders them correctly only if every value uses the same
     * zero-padded year-month-day layout.
     */
    @Query(
        "SELECT COUNT(*) FROM words w " +
            "JOIN review_states r ON r.wordbookId = w.wordbookId AND r.wordId = w.wordId " +
            "WHERE w.wordbookId = :wordbookId AND r.dueDate <= :today"
    )
    suspend fun dueReviewCount(wordbookId: String, today: String): Int

    /**
     * The earliest due date first, then wordId.
     */
    @Query(
        "SELECT w.* FROM words w " +
            "JOIN review_states r ON r.wordbookId = w.wordbookId AND r.wordId = w.wordId " +
            "WHERE w.wordbookId = :wordbookId AND r.dueDate <= :today " +
            "ORDER BY r.dueDate, w.wordId"
    )
    suspend fun dueReviewWords(wordbookId: String, today: String): List<WordEntity>

    /**
     * A word counts as new only when it is neither archived nor marked uncertain and has no review
     * state; a restored word's cleared flag row does not keep it out.
     */
    @Query(
        "SELECT * FROM words WHERE wordbookId = :wordbookId AND NOT EXISTS " +
            "(SELECT 1 FROM learning_flags f WHERE f.wordbookId = words.wordbookId AND " +
            "f.wordId = words.wordId AND (f.archived = 1 OR f.uncertain = 1)) AND NOT EXISTS " +
            "(SELECT 1 FROM review_states r WHERE r.wordbookId = words.wordbookId AND " +
            "r.wordId = words.wordId) ORDER BY wordId"
    )
    suspend fun newEligibleWords(wordbookId: String): List<WordEntity>

    /**
     * The pattern must already carry its LIKE wildcards, and a backslash escapes a literal % or _.
     * It matches normalizedSpelling, not spelling. SQLite LIKE ignores ASCII case. The Flow emits
     * again when the words or wordbooks table changes.
     */
    @Query(
        "SELECT DISTINCT w.*, b.name AS wordbookName, b.builtIn AS builtIn, b.archived AS bookArchived " +
            "FROM words w INNER JOIN wordbooks b ON b.id = w.wordbookId " +
            "WHERE w.normalizedSpelling LIKE :likeQuery ESCAPE '\\' ORDER BY w.wordbookId, w.wordId LIMIT :limit"
    )
    fun searchWords(likeQuery: String, limit: Int): Flow<List<WordSearchMatch>>

    @Query(
        "SELECT f.wordbookId, b.name AS wordbookName, f.wordId, w.spelling, w.phonetic, w.meaning, " +
            "w.example, f.archived, f.uncertain, f.archivedAt, f.uncertainAt FROM learning_flags f " +
            "INNER JOIN words w ON w.wordbookId = f.wordbookId AND w.wordId = f.wordId " +
            "INNER JOIN wordbooks b ON b.id = f.wordbookId WHERE f.archived = 1 ORDER BY f.wordbookId, f.wordId"
    )
    suspend fun archivedLearningWords(): List<LearningFlaggedWord>

    /**
     * Only the archived flag counts; an uncertain word is not archived.
     */
    @Query("SELECT wordId FROM learning_flags WHERE wordbookId = :wordbookId AND archived = 1")
    suspend fun archivedWordIds(wordbookId: String): List<Int>

    @Query(
        "SELECT f.wordbookId, b.name AS wordbookName, f.wordId, w.spelling, w.phonetic, w.meaning, " +
            "w.example, f.archived, f.uncertain, f.archivedAt, f.uncertainAt FROM learning_flags f " +
            "INNER JOIN words w ON w.wordbookId = f.wordbookId AND w.wordId = f.wordId " +
            "INNER JOIN wordbooks b ON b.id = f.wordbookId WHERE f.uncertain = 1 ORDER BY f.wordbookId, f.uncertainAt"
    )
    suspend fun uncertainLearningWords(): List<LearningFlaggedWord>

    /**
     * One fact per answered word, counted over all its study events, most recently answered first;
     * ties in time are broken by wordId. The inner joins drop words that no longer exist.
     */
    @Transaction
    @Query(
        """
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
        LIMIT :limit
        """
    )
    suspend fun recentWordLearningFacts(limit: Int): List<WordLearningFact>

    /**
     * There is no resolved filter, so archived states appear here too. wrongCount is the wrong
     * state's; a word without study events has answerCount 0 and its last wrong time as
     * lastAnsweredAt.
     */
    @Transaction
    @Query(
        """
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
        LIMIT :limit
        """
    )
    suspend fun recentWrongAnswerFacts(limit: Int): List<WordLearningFact>

    @Query("DELETE FROM words")
    suspend fun clearWords()

    @Query("SELECT * FROM words")
    suspend fun allDistractorWords(): List<WordEntity>

    /**
     * Words with any learning flag are left out of all three counts. neverLearned counts words
     * with no review state. due counts words whose review date is on or before today.
     * wrong counts distinct words with an unresolved wrong state.
     */
    @Query(
        """
        SELECT
          SUM(CASE WHEN w.wordbookId IS NOT NULL
            AND r.wordId IS NULL THEN 1 ELSE 0 END) AS neverLearned,
          SUM(CASE WHEN r.dueDate IS NOT NULL
            AND r.dueDate <= :today THEN 1 ELSE 0 END) AS due,
          COUNT(DISTINCT CASE WHEN s.resolved = 0
            THEN w.wordbookId || ':' || w.wordId END) AS wrong
        FROM words w
        LEFT JOIN review_states r ON r.wordbookId = w.wordbookId AND r.wordId = w.wordId
        LEFT JOIN wrong_states s ON s.wordbookId = w.wordbookId AND s.wordId = w.wordId
        WHERE w.wordbookId = :wordbookId
          AND NOT EXISTS (
            SELECT 1 FROM learning_flags f WHERE f.wordbookId = w.wordbookId AND f.wordId = w.wordId
          )
        """
    )
    suspend fun reminderCounts(wordbookId: String, today: String): ReminderCounts

    /**
     * This is an exact, case-sensitive match within one wordbook, and 0 means the normalized
     * spelling is unused there.
     */
    @Query(
        "SELECT COUNT(*) FROM words WHERE wordbookId = :wordbookId " +
            "AND normalizedSpelling = :normalizedSpelling"
    )
    suspend fun countNormalizedSpelling(wordbookId: String, normalizedSpelling: String): Int

    @Query("SELECT * FROM words WHERE wordbookId = :wordbookId AND normalizedSpelling IS NULL")
    suspend fun legacySpellingDuplicates(wordbookId: String): List<WordEntity>

    @Query("SELECT COUNT(*) FROM wordbooks WHERE id = :wordbookId")
    suspend fun countWordbooks(wordbookId: String): Int

    /**
     * The next id is one past the largest in this wordbook, and an empty wordbook yields 1. For
     * example, ids 1, 2 and 7 give 8. Gaps left by deleted words are not reused. Two callers that
     * both read this before inserting get the same id, and the second insertNewWord throws.
     */
    @Query("SELECT COALESCE(MAX(wordId), 0) + 1 FROM words WHERE wordbookId = :wordbookId")
    suspend fun nextWordId(wordbookId: String): Int
}
