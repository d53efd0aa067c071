/*
 * Works TorvoZaDatabase's DAO directly under Robolectric. Tests insert rows, then read them back
 * through the app's queries: due reviews, wrong and uncertain words, search, reminder counts,
 * event windows, archiving, wordbook id renames, and a Flow that emits again after a write. One
 * test builds a version-one file by hand and checks what the migrations to version eight leave in
 * it. After each test the process-wide instance is closed and cleared, so the next get opens
 * afresh.
 */
package io.torvoza.app.data.db

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TorvoZaDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Builds a word with no phonetic and no example, in the "own" book unless another is given.
     */
    private fun word(wordId: Int, spelling: String, meaning: String, wordbookId: String = "own") =
        WordEntity(wordbookId, wordId, spelling, null, meaning, null)

    // TorvoZaDatabase.get keeps one instance per process; each test opens its own database file.
    @After
    fun closeDatabase() {
        // The private static instance field is reached by reflection, closed if set, then reset to
        // null.
        val field = TorvoZaDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as TorvoZaDatabase?)?.close()
        field.set(null, null)
    }

    @Test
    fun answerRowsAndFlagsAreReadBackThroughTheJobQueries() = runBlocking {
        val dao = TorvoZaDatabase.get(context).dao()
        val today = "2026-03-10"
        dao.insertWordbook(WordbookEntity("own", "My words", builtIn = false))
        dao.insertWords(listOf(word(1, "apple", "苹果"), word(2, "banana", "香蕉"), word(3, "cherry", "樱桃")))
        // A wrong first answer to apple; banana is marked uncertain; cherry is due later.
        val event = StudyEventEntity(
            attemptId = "s1:0", wordbookId = "own", wordId = 1, answeredAt = 1_000L,
            isCorrect = false, isNew = true, mode = "new_word",
        )
        // The insert ignores conflicts: the first call returns a new row id, and a second with the
        // same attemptId returns -1 and stores nothing.
        assertTrue(dao.insertStudyEventIgnore(event) > 0)
        assertEquals(-1L, dao.insertStudyEventIgnore(event))
        // Apple's review state falls due today; cherry's, on the next line, is due days later.
        dao.upsertReviewState(ReviewStateEntity("own", 1, 0, 1, today, 0, 1, 1_000L, today))
        dao.upsertReviewState(ReviewStateEntity("own", 3, 2, 4, "2026-03-14", 2, 0, 900L))
        dao.upsertWrongState(WrongStateEntity("own", 1, 1, 1_000L, 1_000L, resolved = false))
        dao.upsertLearningFlag(LearningFlagEntity("own", 2, uncertain = true, uncertainAt = 1_000L))

        // Only reviewed words fall due: never-reviewed banana is not a review.
        assertEquals(listOf(1), dao.dueReviewWords("own", today).map { it.wordId })
        // Wrong-word rows come joined with their wordbook's name.
        val wrong = dao.unresolvedWrongWords("own").single()
        assertEquals(listOf("apple", "My words"), listOf(wrong.spelling, wrong.wordbookName))
        // The pattern carries its own % wildcards; searchWords returns a Flow, so only its first
        // emission is read.
        val match = dao.searchWords("%nan%", 10).first().single()
        assertEquals(listOf("banana", "My words"), listOf(match.word.spelling, match.wordbookName))
        assertEquals(listOf("banana"), dao.uncertainLearningWords().map { it.spelling })
        // Flagged banana is left out of the reminder's counts.
        assertEquals(ReminderCounts(due = 1, wrong = 1), dao.reminderCounts("own", today))
        assertEquals(1, dao.studyEventCountByMode("own", "new_word"))
        // The window includes its start and excludes its end: the event at 1000 is found in 1000
        // to 1001 but not in 0 to 1000.
        assertEquals(listOf("s1:0"), dao.eventsBetween(1_000L, 1_001L).map { it.attemptId })
        assertTrue(dao.eventsBetween(0L, 1_000L).isEmpty())
        // The single event gives apple one answer and one wrong.
        val fact = dao.recentWordLearningFacts(10).single()
        assertEquals(listOf(1, 1), listOf(fact.answerCount, fact.wrongCount))
    }

    @Test
    fun versionOneDatabaseMigratesToEight() = runBlocking {
        // The file has the name TorvoZaDatabase opens, so get finds this hand-built database.
        val file = context.getDatabasePath("torvoza-native.db").apply { parentFile?.mkdirs() }
        // Tables and rows follow the version-one layout; two words differ only in the case of
        // their spelling.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            listOf(
                "CREATE TABLE wordbooks (id TEXT NOT NULL, name TEXT NOT NULL, builtIn INTEGER NOT NULL, PRIMARY KEY(id))",
                "CREATE TABLE words (wordbookId TEXT NOT NULL, wordId INTEGER NOT NULL, spelling TEXT NOT NULL, " +
                    "phonetic TEXT, meaning TEXT NOT NULL, example TEXT, PRIMARY KEY(wordbookId, wordId))",
                "CREATE INDEX index_words_spelling ON words(spelling)",
                "CREATE TABLE study_events (eventId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, wordbookId TEXT NOT NULL, " +
                    "wordId INTEGER NOT NULL, answeredAt INTEGER NOT NULL, isCorrect INTEGER NOT NULL, " +
                    "isNew INTEGER NOT NULL, mode TEXT NOT NULL)",
                "CREATE INDEX index_study_events_answeredAt ON study_events(answeredAt)",
                "CREATE INDEX index_study_events_wordbookId_wordId ON study_events(wordbookId, wordId)",
                "CREATE TABLE review_states (wordbookId TEXT NOT NULL, wordId INTEGER NOT NULL, level INTEGER NOT NULL, " +
                    "intervalDays INTEGER NOT NULL, dueDate TEXT NOT NULL, correctCount INTEGER NOT NULL, " +
                    "wrongCount INTEGER NOT NULL, lastAnsweredAt INTEGER NOT NULL, PRIMARY KEY(wordbookId, wordId))",
                "CREATE TABLE wrong_states (wordbookId TEXT NOT NULL, wordId INTEGER NOT NULL, wrongCount INTEGER NOT NULL, " +
                    "firstWrongAt INTEGER NOT NULL, lastWrongAt INTEGER NOT NULL, resolved INTEGER NOT NULL, " +
                    "PRIMARY KEY(wordbookId, wordId))",
                "INSERT INTO wordbooks VALUES ('builtin-cet4', 'CET4', 1)",
                "INSERT INTO words VALUES ('builtin-cet4', 1, 'abandon', NULL, '放弃', NULL)",
                "INSERT INTO words VALUES ('builtin-cet4', 2, 'Ability', NULL, '能力', NULL)",
                "INSERT INTO words VALUES ('builtin-cet4', 3, 'ability', NULL, '能力', NULL)",
                "INSERT INTO study_events (wordbookId, wordId, answeredAt, isCorrect, isNew, mode) " +
                    "VALUES ('builtin-cet4', 1, 5, 0, 1, 'new_word')",
                "INSERT INTO wrong_states VALUES ('builtin-cet4', 1, 1, 5, 5, 0)",
            ).forEach(db::execSQL)
            // Setting the user version to 1 makes Room run every migration from version one on
            // open.
            db.version = 1
        }

        // Opening runs MIGRATION_1_2 through Migration7To8, then Room's schema validation.
        val dao = TorvoZaDatabase.get(context).dao()
        // A wordbook that had no task flag comes out enabled.
        assertTrue(dao.wordbook("builtin-cet4")!!.taskEnabled)
        // The migration fills in a phonetic for a word that had none.
        assertEquals("/əˈbændən/", dao.word("builtin-cet4", 1)?.phonetic)
        // Of the two case-variant spellings, only the later wordId is reported as a duplicate.
        assertEquals(listOf(3), dao.legacySpellingDuplicates("builtin-cet4").map { it.wordId })
        // The old event gets an attemptId built from its eventId, 1.
        assertEquals(listOf("legacy-event-1"), dao.allStudyEventsForBackup().map { it.attemptId })
        assertEquals(listOf("abandon"), dao.unresolvedWrongWords("builtin-cet4").map { it.spelling })
    }

    @Test
    fun archivedRowsAreLeftOutAndBuiltInBooksKept() = runBlocking {
        val dao = TorvoZaDatabase.get(context).dao()
        dao.insertWordbook(WordbookEntity("builtin-cet4", "CET4", builtIn = true))
        dao.insertWordbook(WordbookEntity("old", "Old", builtIn = false, archived = true))
        dao.insertWords(listOf(word(1, "apple", "苹果", "builtin-cet4"), word(2, "banana", "香蕉", "builtin-cet4")))
        // The archived book is left out of the plain list.
        assertEquals(listOf("builtin-cet4"), dao.allWordbooks().map { it.id })

        dao.upsertLearningFlag(LearningFlagEntity("builtin-cet4", 1, archived = true, archivedAt = 1L))
        assertEquals(listOf(1), dao.archivedWordIds("builtin-cet4"))
        // Archived word 1 is no longer offered as new, so only word 2 is eligible.
        assertEquals(listOf(2), dao.newEligibleWords("builtin-cet4").map { it.wordId })

        dao.upsertWrongState(WrongStateEntity("builtin-cet4", 2, 2, 1L, 2L, resolved = false))
        // Archiving the wrong state changes one row and keeps the reason; restoring also changes
        // one row and makes the word unresolved again.
        assertEquals(1, dao.archiveWrongState("builtin-cet4", 2, "TOO_EASY", archivedAt = 3L))
        assertEquals(0, dao.unresolvedWrongCount("builtin-cet4"))
        assertEquals("TOO_EASY", dao.allArchivedWrongWords().single().resolutionReason)
        assertEquals(1, dao.restoreWrongState("builtin-cet4", 2))
        assertEquals(listOf("banana"), dao.allUnresolvedWrongWords().map { it.spelling })

        // This call leaves the built-in book in place but removes the archived user book.
        dao.deleteUserWordbook("builtin-cet4")
        dao.deleteUserWordbook("old")
        assertEquals(listOf("builtin-cet4"), dao.allWordbooksIncludingArchived().map { it.id })
    }

    @Test
    fun renamingAWordbookIdKeepsItsLearnedMarks() = runBlocking {
        val dao = TorvoZaDatabase.get(context).dao()
        dao.insertWordbook(WordbookEntity("own", "My words", builtIn = false))
        dao.insertWords(listOf(word(1, "apple", "苹果"), word(2, "banana", "香蕉")))
        dao.upsertLearningFlag(LearningFlagEntity("own", 1, archived = true, archivedAt = 1L))
        // The id is changed in each of the six tables that key by wordbook.
        dao.renameWordbook("own", "mine"); dao.renameWordsWordbook("own", "mine"); dao.renameReviewStatesWordbook("own", "mine")
        dao.renameWrongStatesWordbook("own", "mine"); dao.renameStudyEventsWordbook("own", "mine"); dao.renameLearningFlagsWordbook("own", "mine")
        // Apple's archive flag followed the new id, so it still counts as learned and only banana
        // is new.
        assertEquals(1, dao.learnedWordCount("mine"))
        assertEquals(listOf(2), dao.newEligibleWords("mine").map { it.wordId })
    }

    @Test
    fun wrongWordsFlowEmitsAgainAfterAWrite() = runBlocking {
        val dao = TorvoZaDatabase.get(context).dao()
        dao.insertWordbook(WordbookEntity("own", "My words", builtIn = false))
        dao.insertWords(listOf(word(1, "apple", "苹果")))
        // An unlimited channel lets the collector send without waiting for the test to receive.
        val seen = Channel<List<String>>(Channel.UNLIMITED)
        val collector = launch(Dispatchers.IO) {
            dao.unresolvedWrongWordsFlow("own").collect { rows -> seen.send(rows.map { it.spelling }) }
        }
        // The Flow first emits the current, empty result; the write then makes it emit again with
        // apple.
        assertEquals(emptyList<String>(), withTimeout(10_000) { seen.receive() })
        dao.upsertWrongState(WrongStateEntity("own", 1, 1, 1L, 1L, resolved = false))
        assertEquals(listOf("apple"), withTimeout(10_000) { seen.receive() })
        // runBlocking waits for its children, so without this cancel the endless collect would
        // keep the test from ending.
        collector.cancel()
    }
}
