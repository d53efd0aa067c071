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
     * isPreset DESC puts presets (1) before user wordbooks (0), and name orders within each group.
     * Archived wordbooks are excluded.
     */
    @Query("SELECT * FROM wordbooks WHERE isArchived = 0 ORDER BY isPreset DESC, name")
    suspend fun allWordbooks(): List<WordbookEntity>

    @Query("SELECT * FROM wordbooks ORDER BY isPreset DESC, name")
    suspend fun allWordbooksIncludingArchived(): List<WordbookEntity>

    @Query("SELECT * FROM wordbooks WHERE id = :wordbookId")
    suspend fun wordbook(wordbookId: String): WordbookEntity?

    @Query("UPDATE wordbooks SET name = :name WHERE id = :wordbookId")
    suspend fun renameWordbookTitle(wordbookId: String, name: String)

    @Query("UPDATE wordbooks SET includeInTaskSet = :enabled WHERE id = :wordbookId")
    suspend fun setWordbookTaskEnabled(wordbookId: String, enabled: Boolean)

    @Query("UPDATE wordbooks SET isArchived = :archived WHERE id = :wordbookId")
    suspend fun setWordbookArchived(wordbookId: String, archived: Boolean)

    /**
     * Only the wordbooks row changes. The words, review_states, wrong_states and study_events rows
     * keep pointing at fromId unless their own rename queries run alongside this one.
     */
    @Query("UPDATE wordbooks SET id = :toId WHERE id = :fromId")
    suspend fun renameWordbook(fromId: String, toId: String)

    /**
     * Preset wordbooks are never deleted here, and for a preset id nothing is removed. Per-word
     * rows are removed only by the deleteXForWordbook queries.
     */
    @Query("DELETE FROM wordbooks WHERE id = :wordbookId AND isPreset = 0")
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

    @Query("SELECT COUNT(*) FROM learning_flags WHERE wordbookId = :wordbookId AND mode = 'learned'")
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
        "SELECT w.*, COALESCE(s.wrongCountSinceLastCorrect, 0) AS wrongCount FROM words w " +
            "LEFT JOIN wrong_states s ON s.wordbookId = w.wordbookId AND s.wordId = w.wordId " +
            "WHERE w.wordbookId = :wordbookId ORDER BY w.wordId"
    )
    suspend fun allWordsWithWrongCount(wordbookId: String): List<WordWithWrongCount>

    @Query("SELECT COUNT(*) FROM words WHERE wordbookId = :wordbookId")
    suspend fun countWordsForMigration(wordbookId: String): Int

    @Query("SELECT * FROM words ORDER BY wordbookId, wordId")
    suspend fun allWordsForBackup(): List<WordEntity>

    @Query("SELECT * FROM words WHERE wordbookId = :wordbookId AND wordId = :wordId")
    suspend fun word(wordbookId: String, wordId: Int): WordEntity

    @Query("SELECT * FROM words WHERE spelling = :spelling ORDER BY wordbookId, wordId")
    suspend fun wordsWithSpelling(spelling: String): List<WordEntity>

    /**
     * Only rows whose normalizedSpelling matches 'legacySpelling_%' change. Returns the number of
     * rows changed, so 0 means no such word or no match.
     */
    @Query(
        "UPDATE words SET normalizedSpelling = :normalizedSpelling " +
            "WHERE wordbookId = :wordbookId AND wordId = :wordId AND " +
            "normalizedSpelling LIKE 'legacySpelling_%'"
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
        normalizedSpelling: String,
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
     * affected and still counts as due.
     */
    @Query(
        "UPDATE review_states SET nextReviewDate = :dueDate, " +
            "intervalDays = 0 WHERE wordbookId = :wordbookId AND wordId = :wordId"
    )
    suspend fun postponeReviewUntil(wordbookId: String, wordId: Int, dueDate: String)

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

    @Transaction
    @Query(
        "SELECT * FROM wrong_states WHERE wordbookId = :wordbookId AND " +
            "wrongCountSinceLastCorrect > 0 ORDER BY lastWrongAt DESC"
    )
    /**
     * Emits again whenever the queried tables change. Only states with a positive wrong count are
     * included, newest mistake first.
     */
    fun unresolvedWrongWordsFlow(wordbookId: String): Flow<List<WordWithWrong>>

    @Transaction
    @Query(
        "SELECT * FROM wrong_states WHERE wordbookId = :wordbookId AND " +
            "wrongCountSinceLastCorrect > 0 ORDER BY lastWrongAt DESC"
    )
    suspend fun unresolvedWrongWords(wordbookId: String): List<WordWithWrong>

    @Transaction
    @Query(
        "SELECT w.* FROM words w INNER JOIN wrong_states s ON " +
            "s.wordbookId = w.wordbookId AND s.wordId = w.wordId WHERE " +
            "w.wordbookId = :wordbookId AND s.wrongCountSinceLastCorrect > 0 " +
            "ORDER BY s.lastWrongAt DESC LIMIT :limit"
    )
    suspend fun unresolvedWrongEntities(wordbookId: String, limit: Int): List<WordEntity>

    /**
     * States with retention 1 and at least 3 wrongs rank first, then higher wrong counts, then the
     * most recent mistake. For example, retention 1 with 3 wrongs ranks above retention 0 with 5
     * wrongs.
     */
    @Transaction
    @Query(
        "SELECT w.* FROM words w INNER JOIN wrong_states s ON " +
            "s.wordbookId = w.wordbookId AND s.wordId = w.wordId WHERE " +
            "w.wordbookId = :wordbookId AND s.wrongCountSinceLastCorrect > 0 " +
            "ORDER BY CASE WHEN s.retention = 1 AND s.wrongCountSinceLastCorrect >= 3 " +
            "THEN 0 ELSE 1 END, s.wrongCountSinceLastCorrect DESC, " +
            "s.lastWrongAt DESC LIMIT :limit"
    )
    suspend fun prioritizedUnresolvedWrongEntities(wordbookId: String, limit: Int): List<WordEntity>

    @Transaction
    @Query(
        "SELECT w.* FROM words w INNER JOIN wrong_states s ON " +
            "s.wordbookId = w.wordbookId AND s.wordId = w.wordId WHERE " +
            "w.wordbookId = :wordbookId AND s.wrongCountSinceLastCorrect > 0 AND " +
            "s.lastWrongAt >= :start AND s.lastWrongAt <= :end " +
            "ORDER BY s.lastWrongAt DESC LIMIT :limit"
    )
    /**
     * start and end are both inclusive, in the same units as lastWrongAt.
     */
    suspend fun unresolvedWrongEntitiesBetween(wordbookId: String, start: Long, end: Long, limit: Int): List<WordEntity>

    @Query("SELECT COUNT(*) FROM wrong_states WHERE wordbookId = :wordbookId AND wrongCountSinceLastCorrect > 0")
    suspend fun unresolvedWrongCount(wordbookId: String): Int

    @Query("SELECT COUNT(*) FROM learning_flags WHERE wordbookId = :wordbookId AND mode = 'uncertain'")
    suspend fun uncertainLearningCount(wordbookId: String): Int

    @Transaction
    @Query(
        "SELECT w.* FROM words w INNER JOIN learning_flags f ON " +
            "f.wordbookId = w.wordbookId AND f.wordId = w.wordId WHERE " +
            "w.wordbookId = :wordbookId AND f.mode = 'uncertain' " +
            "ORDER BY f.flaggedAt DESC LIMIT :limit"
    )
    suspend fun uncertainLearningEntities(wordbookId: String, limit: Int): List<WordEntity>

    @Transaction
    @Query(
        "SELECT * FROM wrong_states WHERE wrongCountSinceLastCorrect > 0 " +
            "ORDER BY lastWrongAt DESC"
    )
    suspend fun allUnresolvedWrongWords(): List<WordWithWrong>

    @Transaction
    @Query("SELECT * FROM wrong_states WHERE wrongCountSinceLastCorrect = 0 ORDER BY lastWrongAt DESC")
    suspend fun allArchivedWrongWords(): List<ArchivedWrongWord>

    @Transaction
    @Query("SELECT * FROM wrong_states ORDER BY wordbookId, wordId")
    suspend fun allWrongStatesForBackup(): List<WrongStateEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWrongStates(states: List<WrongStateEntity>)

    @Query("DELETE FROM wrong_states")
    suspend fun clearWrongStates()

    /**
     * The row is kept with a count of 0, so it then appears in allArchivedWrongWords. Returns the
     * number of rows changed, which is 0 when the word has no wrong state.
     */
    @Query(
        "UPDATE wrong_states SET wrongCountSinceLastCorrect = 0, " +
            "resolvedReason = :reason, resolvedAt = :resolvedAt " +
            "WHERE wordbookId = :wordbookId AND wordId = :wordId"
    )
    suspend fun archiveWrongState(wordbookId: String, wordId: Int, reason: String, resolvedAt: Long): Int

    /**
     * The count becomes 1, not the value it had before archiving. resolvedReason and resolvedAt
     * keep their old values.
     */
    @Query(
        "UPDATE wrong_states " +
            "SET wrongCountSinceLastCorrect = 1 " +
            "WHERE wordbookId = :wordbookId AND wordId = :wordId"
    )
    suspend fun restoreWrongState(wordbookId: String, wordId: Int): Int

    /**
     * Applies across all wordbooks and to every zero-count state, whatever its resolvedReason.
     * Returns how many states were reopened.
     */
    @Query("UPDATE wrong_states SET wrongCountSinceLastCorrect = 1 WHERE wrongCountSinceLastCorrect = 0")
    suspend fun reopenLegacyCorrectedWrongStates(): Int

    @Query("DELETE FROM wrong_states WHERE wordbookId = :wordbookId AND wordId = :wordId")
    suspend fun deleteWordWrongState(wordbookId: String, wordId: Int)

    // ---- Study events / stats ----

    @Query("SELECT * FROM study_events WHERE attemptId IN (:attemptIds)")
    suspend fun studyEventsForAttempts(attemptIds: List<String>): List<StudyEventEntity>

    @Query("SELECT * FROM study_events WHERE occurredAt >= :start AND occurredAt <= :end ORDER BY occurredAt DESC")
    suspend fun eventsBetween(start: Long, end: Long): List<StudyEventEntity>

    /**
     * IGNORE: a row with a duplicate key is dropped without an error, and the returned row id is
     * -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertStudyEventIgnore(event: StudyEventEntity): Long

    /**
     * SUM over zero rows is NULL in SQLite, so for an empty range every column except events is
     * NULL. BETWEEN includes both ends. Rows whose answeredCorrect is neither 0 nor 1 are left out
     * of the quiz totals. learnedWords and learningEasy use the same condition, so they are always
     * equal.
     */
    @Transaction
    @Query(
        """
        SELECT
          SUM(CASE WHEN reviewOutcome != 'unknown' THEN 1 ELSE 0 END) AS reviewTotal,
          SUM(CASE WHEN reviewOutcome = 'correct' THEN 1 ELSE 0 END) AS reviewCorrect,
          SUM(CASE WHEN answeredCorrect = 1 THEN 1 ELSE 0 END) AS quizCorrect,
          SUM(CASE WHEN answeredCorrect IN (0, 1) THEN 1 ELSE 0 END) AS quizTotal,
          SUM(CASE WHEN learningMode = 'skip' THEN 1 ELSE 0 END) AS learningSkip,
          SUM(CASE WHEN learningMode = 'uncertain' THEN 1 ELSE 0 END) AS learningHard,
          SUM(CASE WHEN learningMode = 'learned' THEN 1 ELSE 0 END) AS learningEasy,
          SUM(CASE WHEN learningMode IN ('skip', 'uncertain', 'learned') THEN 1 ELSE 0 END) AS learningTotal,
          COUNT(*) AS events,
          SUM(CASE WHEN answeredCorrect = 0 THEN 1 ELSE 0 END) AS weightedMistakes,
          SUM(CASE WHEN learningMode = 'learned' THEN 1 ELSE 0 END) AS learnedWords
        FROM study_events
        WHERE occurredAt BETWEEN :start AND :end
        """
    )
    suspend fun countsBetween(start: Long, end: Long): StudyCountsRow

    /**
     * Returns null when no event occurred at or before the given time, because MAX over no rows is
     * NULL.
     */
    @Query("SELECT MAX(occurredAt) FROM study_events WHERE occurredAt <= :before")
    suspend fun latestStudyAtBefore(before: Long): Long?

    @Query("SELECT COUNT(DISTINCT wordbookId || ':' || wordId) FROM study_events")
    suspend fun distinctStudiedWordCount(): Int

    @Query("SELECT COUNT(*) FROM study_events")
    suspend fun studyEventCount(): Int

    @Query("SELECT COUNT(*) FROM study_events WHERE wordbookId = :wordbookId AND entryMode = :mode")
    suspend fun studyEventCountByMode(wordbookId: String, mode: String): Int

    @Query("SELECT * FROM study_events ORDER BY wordbookId, wordId, occurredAt")
    suspend fun allStudyEventsForBackup(): List<StudyEventEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStudyEvents(events: List<StudyEventEntity>)

    @Query("DELETE FROM study_events")
    suspend fun clearStudyEvents()

    // ---- Reminders ----
    // Words without a review state count as due.

    @Query(
        "SELECT COUNT(*) FROM words w " +
            "LEFT JOIN review_states r ON r.wordbookId = w.wordbookId AND r.wordId = w.wordId " +
            "WHERE w.wordbookId = :wordbookId AND (r.wordId IS NULL OR r.nextReviewDate <= :today)"
    )
    /**
     * Dates are compared as text. This orders them correctly only if every value uses the same
     * zero-padded year-month-day layout, which the '0000-00-00' fallback below also assumes.
     */
    suspend fun dueReviewCount(wordbookId: String, today: String): Int

    @Query(
        "SELECT w.* FROM words w " +
            "LEFT JOIN review_states r ON r.wordbookId = w.wordbookId AND r.wordId = w.wordId " +
            "WHERE w.wordbookId = :wordbookId AND (r.wordId IS NULL OR r.nextReviewDate <= :today) " +
            "ORDER BY COALESCE(r.nextReviewDate, '0000-00-00'), w.wordId"
    )
    /**
     * Never-reviewed words sort first through the '0000-00-00' fallback, followed by the earliest
     * due date and then wordId.
     */
    suspend fun dueReviewWords(wordbookId: String, today: String): List<WordEntity>

    @Query(
        "SELECT * FROM words WHERE wordbookId = :wordbookId AND NOT EXISTS " +
            "(SELECT 1 FROM learning_flags f WHERE f.wordbookId = words.wordbookId AND " +
            "f.wordId = words.wordId) AND NOT EXISTS " +
            "(SELECT 1 FROM review_states r WHERE r.wordbookId = words.wordbookId AND " +
            "r.wordId = words.wordId) ORDER BY wordId"
    )
    /**
     * A word counts as new only when it has neither a learning flag nor a review state.
     */
    suspend fun newEligibleWords(wordbookId: String): List<WordEntity>

    /**
     * The pattern must already carry its LIKE wildcards, and a backslash escapes a literal % or _.
     * It matches normalizedSpelling, not spelling. SQLite LIKE ignores ASCII case. The Flow emits
     * again when the words table changes.
     */
    @Query("SELECT DISTINCT * FROM words WHERE normalizedSpelling LIKE :pattern ESCAPE '\\' ORDER BY wordbookId, wordId LIMIT :limit")
    fun searchWords(pattern: String, limit: Int): Flow<List<WordSearchMatch>>

    @Query("SELECT * FROM learning_flags WHERE mode IN ('skip', 'uncertain', 'learned') ORDER BY wordbookId, wordId")
    suspend fun archivedLearningWords(): List<LearningFlaggedWord>

    /**
     * 'uncertain' is not counted as archived here, unlike in archivedLearningWords.
     */
    @Query("SELECT wordId FROM learning_flags WHERE wordbookId = :wordbookId AND mode IN ('skip', 'learned')")
    suspend fun archivedWordIds(wordbookId: String): List<Int>

    @Query("SELECT * FROM learning_flags WHERE mode = 'uncertain' ORDER BY wordbookId, flaggedAt")
    suspend fun uncertainLearningWords(): List<LearningFlaggedWord>

    /**
     * Every learning flag appears with mode 'learning_flag', merged with study events whose
     * entryMode is neither learn nor review. The inner join drops facts whose word no longer
     * exists, and ties in time are broken by wordId.
     */
    @Transaction
    @Query(
        """
        SELECT
          fw.wordbookId, fw.wordId, fw.mode, fw.occurredAt,
          w.spelling, w.phonetic, w.meaning
        FROM (
          SELECT wordbookId, wordId, 'learning_flag' AS mode, flaggedAt AS occurredAt
          FROM learning_flags
          WHERE mode IN ('skip', 'uncertain', 'learned')
          UNION ALL
          SELECT wordbookId, wordId, entryMode AS mode, occurredAt
          FROM study_events
          WHERE entryMode NOT IN ('learn', 'review')
        ) fw
        JOIN words w ON w.wordbookId = fw.wordbookId AND w.wordId = fw.wordId
        ORDER BY fw.occurredAt DESC, w.wordId ASC
        LIMIT :limit
        """
    )
    suspend fun recentWordLearningFacts(limit: Int): List<WordLearningFact>

    /**
     * There is no count filter, so archived states appear here too, all labelled 'wrong_answer'.
     */
    @Transaction
    @Query(
        """
        SELECT
          w.wordbookId, w.wordId, 'wrong_answer' AS mode,
          s.lastWrongAt AS occurredAt, w.spelling, w.phonetic, w.meaning
        FROM wrong_states s
        JOIN words w ON w.wordbookId = s.wordbookId AND w.wordId = s.wordId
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
     * with no review state. reviewDue counts words whose review date is on or before today.
     * wrongWords counts distinct words with a positive wrong count.
     */
    @Query(
        """
        SELECT
          SUM(CASE WHEN w.wordbookId IS NOT NULL
            AND r.wordId IS NULL THEN 1 ELSE 0 END) AS neverLearned,
          SUM(CASE WHEN r.nextReviewDate IS NOT NULL
            AND r.nextReviewDate <= :today THEN 1 ELSE 0 END) AS reviewDue,
          COUNT(DISTINCT CASE WHEN s.wrongCountSinceLastCorrect > 0
            THEN w.wordbookId || ':' || w.wordId END) AS wrongWords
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

    @Query(
        "SELECT COUNT(*) FROM words WHERE wordbookId = :wordbookId " +
            "AND normalizedSpelling = :normalizedSpelling"
    )
    /**
     * This is an exact, case-sensitive match within one wordbook, and 0 means the normalized
     * spelling is unused there.
     */
    suspend fun countNormalizedSpelling(wordbookId: String, normalizedSpelling: String): Int

    @Query("SELECT * FROM words WHERE wordbookId = :wordbookId AND normalizedSpelling LIKE 'legacySpelling_%'")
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
