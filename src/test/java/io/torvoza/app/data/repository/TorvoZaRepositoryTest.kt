/*
 * Drives the repository end to end on the real Room database and settings store under Robolectric:
 * seeding, daily candidate selection, answer scheduling, wrong-word streaks, flags and archives,
 * statistics, wordbook lifecycle, import and export, native and legacy backups, and word editing.
 * Every test starts from default settings and seeded built-in books, and `closeDatabase` drops the
 * database singleton so the next `open` builds a fresh one. Answers go through one helper that
 * turns a local date and hour into an attempt, so time-based counts can be placed on chosen days.
 */
package io.torvoza.app.data.repository

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.torvoza.app.data.db.ReviewStateEntity
import io.torvoza.app.data.db.StudyCounts
import io.torvoza.app.data.db.TorvoZaDatabase
import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.export.WordbookExportCodec
import io.torvoza.app.data.export.WordbookPdfExporter
import io.torvoza.app.data.importer.WordbookImportParser
import io.torvoza.app.data.settings.BackupUsage
import io.torvoza.app.data.settings.SettingsStore
import io.torvoza.app.data.settings.TorvoZaSettings
import io.torvoza.app.domain.study.StudyCandidateType
import io.torvoza.app.domain.study.StudyCandidateType.NEW
import io.torvoza.app.domain.study.StudyCandidateType.RETRY
import io.torvoza.app.domain.study.StudyCandidateType.REVIEW
import io.torvoza.stubs.ShadowPdfDocument
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// The repository is built as AppContainer builds it, on the real database and settings store.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TorvoZaRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var repository: TorvoZaRepository
    /**
     * A getter rather than a stored value, so it follows `repository` after the restore test
     * replaces it.
     */
    private val dao get() = repository.dao

    /**
     * `TorvoZaDatabase.get` hands back the shared instance, so a new database is only opened once
     * `closeDatabase` has cleared it.
     */
    private fun open() = TorvoZaRepository(context, TorvoZaDatabase.get(context), SettingsStore(context))

    // The settings store outlives a test, so each one starts from the default settings.
    @Before
    fun openRepository() = runBlocking {
        repository = open()
        repository.settings.replaceSettings(TorvoZaSettings())
        repository.ensureSeed()
        // The runBlocking block ends in Unit so the function compiles to a void method, which
        // JUnit requires of a setup method.
        Unit
    }

    @After
    fun closeDatabase() {
        // The singleton field is private, so reflection is used to close it and set it to null;
        // the restore test also calls this mid-test before deleting the database file.
        val field = TorvoZaDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as TorvoZaDatabase?)?.close()
        field.set(null, null)
    }

    /**
     * Hour 0 gives local midnight, which the study-day test uses to sit an answer on a day
     * boundary.
     */
    private fun at(date: LocalDate, hour: Int) = date.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private suspend fun answer(word: WordEntity, type: StudyCandidateType, correct: Boolean, id: String, date: LocalDate = LocalDate.now(), hour: Int = 12) =
        repository.commitAnswer(AnswerAttempt(id, word, type, correct, MODES.getValue(type), at(date, hour), date.toString()))

    @Test
    fun seedingTwiceKeepsTheBooksAndDailyCandidatesFollowTargetsAndArchive() = runBlocking {
        val books = repository.allWordbooks()
        // Two built-in books of 40 words each; a second seed reports 80 and leaves the summaries
        // unchanged.
        assertEquals(listOf(CET4 to 40, CET6 to 40), books.map { it.id to it.wordCount })
        assertEquals(80, repository.ensureSeed())
        assertEquals(books, repository.allWordbooks())

        // Words 1-4 are due; word 2 is archived and never offered.
        val words = dao.allWords(CET4)
        (1..4).forEach { dao.upsertReviewState(ReviewStateEntity(CET4, it, 1, 3, "2020-01-0$it", 1, 0, 0L)) }
        repository.archiveLearningWord(CET4, 2)
        val first = repository.dailyStudyCandidates(CET4, reviewTarget = 2, newTarget = 3)
        // With word 2 archived and a review target of 2, the two earliest due words, 1 and 3, are
        // taken, and word 4 is left out.
        assertEquals(listOf(1, 3), first.filter { it.type == REVIEW }.map { it.word.wordId })
        val fresh = first.filter { it.type == NEW }.map { it.word.wordId }
        assertEquals(3, fresh.size)
        // Words that already have a review state are never offered as new.
        assertTrue(fresh.none { it in 1..4 })

        // A wrong new answer today comes back first as a retry and uses up one new word of the target.
        answer(words.single { it.wordId == fresh[0] }, NEW, false, "s:0")
        val next = repository.dailyStudyCandidates(CET4, reviewTarget = 2, newTarget = 3)
        // Retries come ahead of reviews, and the new-word count falls from 3 to 2 because the
        // missed word counts against the target.
        assertEquals(listOf(RETRY to fresh[0], REVIEW to 1, REVIEW to 3), next.take(3).map { it.type to it.word.wordId })
        assertEquals(2, next.count { it.type == NEW })
    }

    @Test
    fun answersScheduleReviewsAndThreeCorrectInARowResolveAWrongWord() = runBlocking {
        val word = dao.allWords(CET4).first()
        val today = LocalDate.now()
        assertFalse(answer(word, NEW, false, "s:0").duplicate)
        // Resending attempt id "s:0" changes nothing, so the wrong count below stays at 1.
        assertTrue(answer(word, NEW, false, "s:0").duplicate)
        val review = dao.reviewState(CET4, word.wordId)!!
        // A wrong new answer leaves level 0, one wrong answer, and a review due tomorrow.
        assertEquals(listOf(0, 1, today.plusDays(1).toString()), listOf(review.level, review.wrongCount, review.dueDate))
        assertEquals(listOf(word.spelling), repository.unresolvedWrong(CET4).map { it.spelling })

        // A wrong answer between correct ones restarts the streak.
        listOf(true, true, false, true, true).forEachIndexed { index, correct -> answer(word, RETRY, correct, "r:$index") }
        // The wrong answer in the middle raises the wrong count from 1 to 2 and resets the streak,
        // so only the last two correct answers count, giving a streak of 2.
        assertEquals(listOf(2, 2, false), dao.wrongState(CET4, word.wordId)!!.let { listOf(it.wrongCount, it.correctStreak, it.resolved) })
        answer(word, RETRY, true, "r:5")
        val wrong = dao.wrongState(CET4, word.wordId)!!
        assertEquals(listOf(true, "AUTO_THREE_CORRECT"), listOf(wrong.resolved, wrong.resolutionReason))
        assertTrue(repository.unresolvedWrong(CET4).isEmpty())
        // Once the word is resolved, its next review falls three days out.
        assertEquals(today.plusDays(3).toString(), dao.reviewState(CET4, word.wordId)!!.dueDate)
    }

    @Test
    fun uncertainAndArchiveFlagsMoveWordsBetweenLists() = runBlocking {
        val (a, b) = dao.allWords(CET4)
        repository.markUncertain(CET4, a.wordId)
        assertEquals(listOf(a.spelling), repository.uncertainLearningWords().map { it.spelling })
        assertEquals(listOf(a.wordId), repository.uncertainStudyCandidates(CET4).map { it.word.wordId })
        repository.clearUncertain(CET4, a.wordId)
        assertTrue(repository.uncertainLearningWords().isEmpty())
        // Its cleared flag leaves the never-answered word a new word again.
        assertTrue(a.wordId in dao.newEligibleWords(CET4).map { it.wordId })

        answer(b, NEW, false, "s:0")
        repository.archiveLearningWord(CET4, b.wordId)
        assertEquals(listOf(b.spelling), repository.archivedLearningWords().map { it.spelling })
        // Archiving a word that has an open wrong record resolves that record with the archive
        // reason, which takes it off the unresolved list.
        assertEquals("LEARNING_ARCHIVE", repository.allArchivedWrong().single().resolutionReason)
        assertTrue(repository.allUnresolvedWrong().isEmpty())
        repository.restoreLearningWord(CET4, b.wordId)
        // Both restores are needed: one brings back the learning word, the other reopens its wrong
        // record.
        repository.restoreArchivedWrong(CET4, b.wordId)
        assertTrue(repository.archivedLearningWords().isEmpty())
        assertEquals(listOf(b.spelling), repository.allUnresolvedWrong().map { it.spelling })

        // An unknown reason is refused; "TOO_EASY" is accepted and pushes the next review 30 days
        // out.
        assertTrue(runCatching { repository.archiveWrong(CET4, b.wordId, "BORED") }.isFailure)
        repository.archiveWrong(CET4, b.wordId, "TOO_EASY")
        assertEquals("TOO_EASY", repository.allArchivedWrong().single().resolutionReason)
        assertEquals(LocalDate.now().plusDays(30).toString(), dao.reviewState(CET4, b.wordId)!!.dueDate)
        // Word a has no wrong record, and the call on it fails as well.
        assertTrue(runCatching { repository.archiveWrong(CET4, a.wordId, "MASTERED") }.isFailure)
    }

    @Test
    fun statisticsCountADayAWeekAndAMonthPerBookAndForAll() = runBlocking {
        val words = dao.allWords(CET4)
        val today = LocalDate.now()
        // CET4 gets answers today, three days ago and seven days ago; CET6 gets one today; three
        // more sit in a January, the last of them on the first of the next month.
        answer(words[0], NEW, true, "a", today)
        answer(words[1], REVIEW, false, "b", today.minusDays(3))
        answer(words[2], RETRY, true, "c", today.minusDays(7))
        answer(dao.allWords(CET6)[0], NEW, false, "d", today)
        answer(words[3], NEW, true, "e", LocalDate.of(2025, 1, 5))
        answer(words[4], REVIEW, false, "f", LocalDate.of(2025, 1, 31))
        answer(words[5], NEW, true, "g", LocalDate.of(2025, 2, 1))

        assertEquals(StudyCounts(1, 1, 0, 1, 0, 0, 1), repository.todayCounts(CET4))
        // The answer seven days back falls outside the week, so CET4's week holds two answers:
        // today's and the one three days ago.
        assertEquals(StudyCounts(2, 1, 1, 1, 1, 0, 2), repository.weekCounts(CET4))
        // Across all books today is two answers: CET4's correct one and CET6's wrong one.
        assertEquals(StudyCounts(2, 1, 1, 2, 0, 0, 1), repository.allWordbooksTodayCounts())
        val january = repository.monthStatistics(CET4, YearMonth.of(2025, 1))
        // The answer on the first of the following month stays out of January, leaving two answers
        // on two listed days.
        assertEquals(StudyCounts(2, 1, 1, 1, 1, 0, 2), january.counts)
        assertEquals(listOf("2025-01-05", "2025-01-31"), january.days.map { it.date })
        // All seven answers count across every book and date.
        assertEquals(7, repository.allTimeCounts().answers)
    }

    @Test
    fun wordbooksAreCreatedRenamedToggledArchivedRestoredAndDeleted() = runBlocking {
        val id = repository.createWordbook("  Trip  ")
        repository.addWord(id, WordImportEntry("ticket", "票"))
        repository.renameWordbook(id, "Travel")
        repository.switchWordbook(id)
        val summary = repository.allWordbooks().single { it.id == id }
        // The summary reports the new name, one word, that it is the current book, and that it is
        // not built in.
        assertEquals(listOf("Travel", 1, true, false), listOf(summary.name, summary.wordCount, summary.current, summary.builtIn))

        repository.setWordbookTaskEnabled(id, false)
        // A book whose daily task is off yields no candidates even though it has a word.
        assertTrue(repository.dailyStudyCandidates(id).isEmpty())
        repository.setWordbookTaskEnabled(id, true)
        assertEquals(1, repository.dailyStudyCandidates(id).size)

        // Archiving the current book moves the selection to the built-in book.
        repository.archiveWordbook(id)
        assertEquals(CET4, repository.currentSettings().wordbookId)
        assertTrue(repository.allWordbooks().single { it.id == id }.archived)
        // An archived book cannot be selected until it is restored.
        assertTrue(runCatching { repository.switchWordbook(id) }.isFailure)
        repository.restoreWordbook(id)
        repository.switchWordbook(id)
        repository.deleteWordbook(id)
        // Deleting the current book also moves the selection back to CET4, and its words go with
        // it.
        assertEquals(CET4, repository.currentSettings().wordbookId)
        assertNull(dao.wordbook(id))
        assertEquals(0, dao.wordCount(id))

        // The built-in book refuses deletion, archiving and renaming, and keeps its name and 40
        // words.
        listOf<suspend () -> Unit>(
            { repository.deleteWordbook(CET4) }, { repository.archiveWordbook(CET4) }, { repository.renameWordbook(CET4, "X") },
        ).forEach { action -> assertTrue(runCatching { action() }.isFailure) }
        assertEquals(listOf("CET4", 40), dao.wordbook(CET4)!!.name.let { listOf(it, dao.wordCount(CET4)) })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [ShadowPdfDocument::class])
    fun wordbooksImportFromCsvAndXlsxAndExportBack() = runBlocking {
        // The book name comes from the file name, and the empty phonetic on the pear row reads
        // back as absent.
        val parsed = WordbookImportParser.parse("Fruit.csv", "word,meaning,phonetic\napple,苹果,/ˈæpl/\npear,梨,\n".toByteArray())
        val exported = repository.exportWordbook(repository.importWordbook(parsed.name, parsed.entries))
        assertEquals("Fruit", exported.name)
        assertEquals(listOf(WordbookExportEntry("apple", "苹果", "/ˈæpl/"), WordbookExportEntry("pear", "梨")), exported.entries)

        val csv = WordbookImportParser.parse("Fruit 2.csv", WordbookExportCodec.csv(exported))
        val xlsx = WordbookImportParser.parse("Fruit 3.xlsx", WordbookExportCodec.xlsx(exported))
        // CSV and XLSX exports of the same book both parse back to the entries first read.
        assertEquals(listOf(parsed.entries, parsed.entries), listOf(csv.entries, xlsx.entries))
        assertEquals(exported.entries, repository.exportWordbook(repository.importWordbook(xlsx.name, xlsx.entries)).entries)
        assertTrue(String(WordbookPdfExporter.encode(exported), Charsets.ISO_8859_1).startsWith("%PDF-"))

        // A row without a meaning blocks the file; a book repeating a word is refused and writes nothing.
        assertFalse(WordbookImportParser.parse("Bad.csv", "word,meaning\nplum,\n".toByteArray()).canImport)
        val before = repository.allWordbooks()
        val repeated = listOf(WordImportEntry("kiwi", "猕猴桃"), WordImportEntry("Kiwi", "奇异果"))
        // "kiwi" and "Kiwi" count as the same word, so the whole import fails.
        assertTrue(runCatching { repository.importWordbook("Dup", repeated) }.isFailure)
        // The failed import leaves the book list as it was, with no partly written book.
        assertEquals(before, repository.allWordbooks())
    }

    @Test
    fun aBackupIsInspectedAndRestoredIntoAnEmptiedDatabase() = runBlocking {
        val own = repository.createWordbook("Mine")
        repository.addWord(own, WordImportEntry("ticket", "票"))
        answer(dao.allWords(CET4)[0], NEW, false, "s:0")
        repository.setDailyNewTarget(33)
        val raw = repository.createBackup()
        val preview = repository.inspectBackup(raw)
        // Three books, 81 words from 80 built-in plus "ticket", one study event and one unresolved
        // wrong word.
        assertEquals(listOf(3, 81, 1, 1), listOf(preview.wordbooks, preview.words, preview.studyEvents, preview.unresolvedWrong))
        // A backup whose text was changed after it was written fails inspection.
        assertTrue(runCatching { repository.inspectBackup(raw.replace("ticket", "tickets")) }.isFailure)

        closeDatabase()
        assertTrue(context.deleteDatabase("torvoza-native.db"))
        repository = open()
        // The background opacity is set here, before the restore, to show that the restore keeps
        // this device's value.
        repository.settings.replaceSettings(TorvoZaSettings(customBackgroundOpacity = 0.6f))
        // No `ensureSeed` runs after the reopen, so the restore starts from a database with no
        // books.
        assertTrue(repository.allWordbooks().isEmpty())

        repository.restoreBackup(raw)
        // The ids are sorted because the listing order of books is not what this checks.
        assertEquals(listOf(CET4, CET6, own), repository.allWordbooks().map { it.id }.sorted())
        assertEquals(listOf("ticket"), dao.allWords(own).map { it.spelling })
        assertEquals(1, repository.unresolvedWrong(CET4).size)
        assertEquals(1, repository.eventCount())
        // Reminders stay off after a restore, and this device's background stays.
        val settings = repository.currentSettings()
        assertEquals(listOf(33, false, 0.6f), listOf(settings.dailyNewTarget, settings.reminderEnabled, settings.customBackgroundOpacity))
    }

    @Test
    fun aLegacyBackupIsAddedOnTopOfTheExistingData() = runBlocking {
        val own = repository.createWordbook("Mine")
        repository.addWord(own, WordImportEntry("ticket", "票"))
        val raw = """
            {"exportedAt": 1700000000000, "settings": {"dailyNewTarget": 35},
             "wordbooks": [{"id": "b1", "name": "考研", "words": [{"word": "apple", "meaning": "苹果"}, {"word": "pear", "meaning": "梨"}]}],
             "wrongWords": [{"wordbookId": "b1", "word": "pear", "wrongCount": 2, "lastWrongAt": 1699990000000}],
             "sessions": []}
        """
        // The import adds one book, two words and one wrong word, applies the settings, and names
        // the section it skips.
        assertEquals(LegacyImportResult(1, 2, 1, true, listOf("sessions")), repository.importLegacyBackup(raw))
        val books = repository.allWordbooks().associateBy { it.name }
        // The books that were already there keep their word counts.
        assertEquals(listOf(40, 40, 1), listOf("CET4", "CET6", "Mine").map { books.getValue(it).wordCount })
        assertEquals(listOf(2, 1), books.getValue("考研").let { listOf(it.wordCount, it.wrongCount) })
        assertEquals(35, repository.currentSettings().dailyNewTarget)
        // The same file again adds nothing.
        assertEquals(LegacyImportResult(0, 0, 0, true, listOf("sessions")), repository.importLegacyBackup(raw))
        // CET4, CET6, Mine and the imported book: still four after the second import.
        assertEquals(4, repository.allWordbooks().size)
    }

    @Test
    fun studyDaysCountEachLocalDayOnceWithAnAnswerAtMidnight() = runBlocking {
        val words = dao.allWords(CET4)
        val today = LocalDate.now()
        answer(words[0], NEW, true, "s:0", today, hour = 0)
        // One answer at today's local midnight gives a count of one on both fields.
        assertEquals(BackupUsage(1, 1), repository.backupUsage())
        answer(words[1], NEW, true, "s:1", today.minusDays(2))
        answer(words[2], NEW, true, "s:2", today.minusDays(5), hour = 0)
        // Answers on three distinct local days, two of them at midnight, raise both counts to
        // three.
        assertEquals(BackupUsage(3, 3), repository.backupUsage())
    }

    @Test
    fun wordsAreSearchedAddedEditedAndDeleted() = runBlocking {
        val own = repository.createWordbook("Mine")
        // The spelling is saved trimmed as "Habits", and the blank phonetic is stored as null.
        repository.addWord(own, WordImportEntry(" Habits ", "习惯", " ", null))
        // Both additions fail; the first repeats "Habits" apart from case in the same book.
        listOf(own to "habits", CET4 to "zebra").forEach { (book, spelling) ->
            assertTrue(runCatching { repository.addWord(book, WordImportEntry(spelling, "x")) }.isFailure)
        }
        // The exact spelling comes first, then the other matches.
        val found = repository.searchWords("HABIT").first()
        // The search ignores case, and the exact spelling "habit" from CET4 ranks ahead of the
        // longer match.
        assertEquals(listOf("habit" to CET4, "Habits" to own), found.map { it.word.spelling to it.word.wordbookId })
        val word = found[1].word
        assertNull(word.phonetic)

        repository.updateWord(word, WordImportEntry("routine", "日常", "/ruːˈtiːn/"))
        assertTrue(runCatching { repository.updateWord(word, WordImportEntry("routines", "日常")) }.isFailure)
        val routine = repository.searchWords("routine").first().single().word
        assertEquals(listOf("routine", "/ruːˈtiːn/"), listOf(routine.spelling, routine.phonetic))
        // After the edit the old spelling is no longer found.
        assertTrue(repository.searchWords("habits").first().isEmpty())

        repository.deleteWord(routine)
        assertTrue(repository.searchWords("routine").first().isEmpty())
        // A word in a built-in book cannot be deleted.
        assertTrue(runCatching { repository.deleteWord(dao.allWords(CET4)[0]) }.isFailure)
    }

    private companion object {
        /**
         * Ids of the two books that `ensureSeed` creates.
         */
        const val CET4 = "builtin-cet4"
        const val CET6 = "builtin-cet6"
        /**
         * Mode string the helper sends with each answer type.
         */
        val MODES = mapOf(NEW to "new_word", REVIEW to "scheduled_review", RETRY to "wrong_review")
    }
}
