/*
 * Serves the app's word-study data by combining a Room database, reached through one DAO, with a
 * settings store that holds the current wordbook, daily targets and the saved study session.
 * Database queries run on the IO dispatcher, and when no wordbook id is passed they use the one in
 * the current settings. Archived words are removed from DAO results before the rows go to the
 * study-selection policies or are wrapped in summary types. Writes that span several rows run
 * inside Room transactions, and settings writes happen outside them. Statistics load answer events
 * between local-midnight boundaries in the device time zone and count them by mode. Several
 * operations are delegated to helper classes and top-level functions that receive this repository
 * and use its dao, database and settings.
 */
package io.torvoza.app.data.repository

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.room.withTransaction
import io.torvoza.app.data.backup.BackupPreview
import io.torvoza.app.data.backup.NativeBackup
import io.torvoza.app.data.backup.NativeBackupCodec
import io.torvoza.app.data.db.ArchivedWrongWord
import io.torvoza.app.data.db.LearningFlagEntity
import io.torvoza.app.data.db.LearningFlaggedWord
import io.torvoza.app.data.db.StudyCounts
import io.torvoza.app.data.db.StudyDaySummary
import io.torvoza.app.data.db.StudyEventEntity
import io.torvoza.app.data.db.TorvoZaDatabase
import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.db.WordLearningFact
import io.torvoza.app.data.db.WordSearchMatch
import io.torvoza.app.data.db.WordWithWrong
import io.torvoza.app.data.db.WordbookEntity
import io.torvoza.app.data.db.WordbookSummary
import io.torvoza.app.data.db.normalizeWordSpelling
import io.torvoza.app.data.migration.LegacyBackupCodec
import io.torvoza.app.data.migration.LegacyBackupPreview
import io.torvoza.app.data.seed.Cet4Seed
import io.torvoza.app.data.seed.Cet6Seed
import io.torvoza.app.data.settings.BackupUsage
import io.torvoza.app.data.settings.SettingsStore
import io.torvoza.app.domain.study.DailyStudyQuota
import io.torvoza.app.domain.study.LowEnergySelectionPolicy
import io.torvoza.app.domain.study.StableNewOrder
import io.torvoza.app.domain.study.StudyCandidate
import io.torvoza.app.domain.study.StudyCandidateType
import io.torvoza.app.domain.study.StudySelectionPolicy
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.json.JSONException

/**
 * The context is used only when loading the built-in seed lists in ensureSeed; database and
 * settings are internal so that the top-level helpers below can reach them.
 */
class TorvoZaRepository(
    private val context: Context,
    internal val database: TorvoZaDatabase,
    internal val settings: SettingsStore,
) {
    /**
     * The DAO is fetched once and shared by every method and the internal helpers, which call it
     * as repository.dao.
     */
    internal val dao = database.dao()
    private val legacyNativeAlias = "cet4"

    // The dispatcher the helper extensions of this class switch to.
    internal val ioDispatcher = Dispatchers.IO

    /**
     * The store's flow is exposed unchanged, so collectors receive every settings emission,
     * including ones for unrelated fields.
     */
    val settingsFlow = settings.settings

    val backupStatus = settings.backupStatus

    /**
     * flatMapLatest cancels the previous DAO flow whenever settings emit, so switching wordbooks
     * switches the list. Any settings change, even to an unrelated field, restarts the query.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val unresolvedWrongFlow = settings.settings.flatMapLatest { current ->
        dao.unresolvedWrongWordsFlow(canonicalWordbookId(current.wordbookId))
    }

    // Settings written before the built-in book got its current id may still name it "cet4".
    private fun canonicalWordbookId(wordbookId: String): String =
        if (wordbookId == legacyNativeAlias) Cet4Seed.WORD_BOOK_ID else wordbookId

    suspend fun initializeBackupStatus(firstSeenAt: Long) = settings.initializeBackupStatus(firstSeenAt)

    /**
     * The default timestamp is evaluated at each call, not once.
     */
    suspend fun recordSuccessfulBackup(at: Long = System.currentTimeMillis()) =
        settings.recordSuccessfulBackup(at)

    suspend fun dismissExportReminder() = settings.dismissExportReminder()

    // Counts up to seven distinct recent study days, walking back one day at a time.
    suspend fun backupUsage(zone: ZoneId = ZoneId.systemDefault()): BackupUsage = withContext(Dispatchers.IO) {
        // Ends in the range 0 to 7; zero means no study event was found at all.
        var studyDays = 0
        // Starting at Long.MAX_VALUE lets the first lookup find the newest study overall.
        var pageEnd = Long.MAX_VALUE
        // Studies on Wednesday 20:00, Wednesday 09:00 and Monday 10:00 give: Wednesday 20:00
        // counted, bound set to Tuesday 23:59:59.999; Monday 10:00 counted, bound set to the end
        // of Sunday; no earlier row, so the loop breaks with 2.
        while (studyDays < 7) {
            // Fewer than seven study days ends the walk early, with no error.
            val latest = dao.latestStudyAtBefore(pageEnd) ?: break
            studyDays += 1
            // Moving the bound to just before the start of that study's local day makes the next
            // lookup skip the whole of that day, so each pass counts one distinct calendar day. A
            // study at 15:00 or at 00:00 sets the bound to 23:59:59.999 the day before.
            pageEnd = Instant.ofEpochMilli(latest)
                .atZone(zone)
                .toLocalDate()
                .atStartOfDay(zone)
                .toInstant()
                .toEpochMilli() - 1
        }
        // The word count is taken over all history and does not depend on the day walk above.
        BackupUsage(
            studyDays,
            dao.distinctStudiedWordCount(),
        )
    }

    /**
     * Returns the built-in books' word count.
     */
    suspend fun ensureSeed(): Int = withContext(Dispatchers.IO) {
        // Both books are checked and filled in one transaction, so if a seed load throws, any
        // wordbook row inserted in the same call is rolled back.
        database.withTransaction {
            listOf(
                WordbookEntity(Cet4Seed.WORD_BOOK_ID, Cet4Seed.WORD_BOOK_NAME, builtIn = true) to Cet4Seed::load,
                WordbookEntity(Cet6Seed.WORD_BOOK_ID, Cet6Seed.WORD_BOOK_NAME, builtIn = true) to Cet6Seed::load,
            ).sumOf { (wordbook, load) ->
                // This seeds a built-in book only while it has no row or no words, so later calls
                // only read and change nothing.
                if (dao.wordbook(wordbook.id) == null) dao.insertWordbook(wordbook)
                if (dao.wordCount(wordbook.id) == 0) dao.insertWords(load(context))
                // The count is read again after the insert, so the sum reflects the stored rows;
                // books holding 10 and 20 words return 30.
                dao.wordCount(wordbook.id)
            }
        }
    }

    /**
     * first() takes a single snapshot of the settings flow; later changes do not affect the
     * caller.
     */
    suspend fun currentSettings() = settings.settings.first()

    /**
     * The date is passed to the DAO as ISO text (year-month-day), the form LocalDate.toString
     * produces.
     */
    suspend fun reminderCounts(wordbookId: String, date: LocalDate = LocalDate.now()) = withContext(Dispatchers.IO) {
        dao.reminderCounts(wordbookId, date.toString())
    }

    suspend fun studyCandidates(
        wordbookId: String? = null,
        reviewLimit: Int? = null,
        newLimit: Int? = null,
        excludedWordIds: Set<Int> = emptySet(),
    ): List<StudyCandidate> = withContext(Dispatchers.IO) {
        // One settings snapshot supplies both the fallback wordbook and the fallback daily
        // targets.
        val active = currentSettings()
        val book = wordbookId ?: active.wordbookId
        // Only an explicit taskEnabled of false returns nothing; an id with no wordbook row passes
        // this check and goes on to the queries.
        if (dao.wordbook(book)?.taskEnabled == false) return@withContext emptyList()
        // Due reviews are found by comparing against today's date as ISO text.
        val today = LocalDate.now().toString()
        val archived = dao.archivedWordIds(book).toSet()
        val review = dao.dueReviewWords(book, today).filterNot { it.wordId in archived }
        // StableNewOrder receives the book id as well as the filtered words, so the order can
        // depend on the book.
        val new = StableNewOrder.order(dao.newEligibleWords(book).filterNot { it.wordId in archived }, book)
        // Null limits fall back to the full daily targets; answers already given today are not
        // subtracted here, unlike in dailyStudyCandidates.
        StudySelectionPolicy.select(
            review,
            new,
            reviewLimit ?: active.dailyReviewTarget,
            newLimit ?: active.dailyNewTarget,
            excludedWordIds,
        )
    }

    suspend fun dailyStudyCandidates(
        wordbookId: String? = null,
        date: LocalDate = LocalDate.now(),
        reviewTarget: Int? = null,
        newTarget: Int? = null,
    ): List<StudyCandidate> = withContext(Dispatchers.IO) {
        val active = currentSettings()
        val book = wordbookId ?: active.wordbookId
        if (dao.wordbook(book)?.taskEnabled == false) return@withContext emptyList()
        val archived = dao.archivedWordIds(book).toSet()
        // Today's answers in this book are counted over [date, date + 1 day) in the device zone.
        // An event can count as both new and review (see daySummary), so both remaining limits may
        // shrink for it.
        val counts = statistics(book, date, date.plusDays(1)).counts
        // Explicit targets override the settings; the answer counts so far are passed for the
        // quota to work from.
        val limits = DailyStudyQuota.remaining(
            reviewTarget ?: active.dailyReviewTarget,
            newTarget ?: active.dailyNewTarget,
            counts.reviewAnswers,
            counts.newAnswers,
        )
        // Retry candidates come first and are not counted against the remaining daily limits.
        val retryCandidates = dao.prioritizedUnresolvedWrongEntities(book, DAILY_WRONG_RETRY_LIMIT)
            .filterNot { it.wordId in archived }
            .map { StudyCandidate(it, StudyCandidateType.RETRY) }
        // Retry words are passed to the selection policy as exclusions, so a word never appears as
        // both a retry and a review or new card.
        val excluded = retryCandidates.map { it.word.wordId }.toSet()
        val review = dao.dueReviewWords(book, date.toString()).filterNot { it.wordId in archived }
        val new = StableNewOrder.order(dao.newEligibleWords(book).filterNot { it.wordId in archived }, book)
        // The output keeps the retry cards first, followed by the policy's choices in its own
        // order.
        retryCandidates + StudySelectionPolicy.select(
            review,
            new,
            limits.review,
            limits.new,
            excluded,
        )
    }

    /**
     * Unlike the other candidate builders, this one reads no taskEnabled flag; it only skips
     * archived words.
     */
    suspend fun freeStudyCandidates(wordbookId: String, limit: Int = 20): List<StudyCandidate> = withContext(Dispatchers.IO) {
        val excluded = dao.archivedWordIds(wordbookId).toSet()
        val words = dao.allWords(wordbookId).filterNot { it.wordId in excluded }
        // The empty check also prevents a modulo by zero below. With 10 words, 23 earlier
        // free-study events and a limit of 4, offset is 3 and the cards are words 3, 4, 5 and 6.
        // With 12 events and a limit of 20, offset is 2 and all 10 words are taken, wrapping from
        // index 9 to 0 and 1.
        if (words.isEmpty() || limit <= 0) return@withContext emptyList()
        // Rotate the starting word by the number of earlier free-study events.
        val offset = (dao.studyEventCountByMode(wordbookId, "free_study") % words.size)
        (0 until minOf(limit, words.size)).map { index ->
            StudyCandidate(words[(offset + index) % words.size], StudyCandidateType.FREE)
        }
    }

    suspend fun lowEnergyCandidates(wordbookId: String, limit: Int = LowEnergySelectionPolicy.MAX_WORDS): List<StudyCandidate> = withContext(Dispatchers.IO) {
        if (dao.wordbook(wordbookId)?.taskEnabled == false) return@withContext emptyList()
        val excluded = dao.archivedWordIds(wordbookId).toSet()
        // Up to 100 wrong words are fetched before archived ones are removed, so fewer may reach
        // the policy.
        val unresolvedWrong = dao.unresolvedWrongEntities(wordbookId, limit = 100)
            .filterNot { it.wordId in excluded }
        val dueReview = dao.dueReviewWords(wordbookId, LocalDate.now().toString())
            .filterNot { it.wordId in excluded }
        // The previous-session value is a count of low_energy_review events, as stored by mode.
        LowEnergySelectionPolicy.select(
            unresolvedWrong = unresolvedWrong,
            dueReview = dueReview,
            limit = limit,
            previousLowEnergySessions = dao.studyEventCountByMode(wordbookId, "low_energy_review"),
        )
    }

    /**
     * Cards are rebuilt in their saved order from the book's current words.
     */
    suspend fun restoreStudyCandidates(session: ActiveStudySession): List<StudyCandidate> = withContext(Dispatchers.IO) {
        val excluded = dao.archivedWordIds(session.wordbookId).toSet()
        val wordsById = dao.allWords(session.wordbookId)
            .filterNot { it.wordId in excluded }
            .associateBy { it.wordId }
        // A card is dropped silently if its word is deleted or archived, or if its stored type no
        // longer names a StudyCandidateType.
        session.cards.mapNotNull { card ->
            val word = wordsById[card.wordId] ?: return@mapNotNull null
            // valueOf throws for an unknown name; runCatching turns that into null, so an unknown
            // type drops the card and the session still restores.
            val type = runCatching { StudyCandidateType.valueOf(card.type) }.getOrNull() ?: return@mapNotNull null
            StudyCandidate(word, type)
        }
    }

    suspend fun activeStudySession(): ActiveStudySession? = settings.activeStudySession()

    suspend fun saveActiveStudySession(session: ActiveStudySession): Preferences = settings.saveActiveStudySession(session)

    suspend fun clearActiveStudySession(): Preferences = settings.clearActiveStudySession()

    // The session's answers are found by their "sessionId:index" attempt ids.
    suspend fun sessionEvents(session: ActiveStudySession): List<StudyEventEntity> = withContext(Dispatchers.IO) {
        SessionEventsLoader(session, this@TorvoZaRepository)()
    }

    suspend fun studyWordPool(wordbookId: String? = null): List<WordEntity> = withContext(Dispatchers.IO) {
        StudyWordPoolLoader(wordbookId, this@TorvoZaRepository)()
    }

    suspend fun wrongStudyWords(wordbookId: String? = null, limit: Int = 20): List<WordEntity> = withContext(Dispatchers.IO) {
        // Archived wordbooks are removed first, so an archived target id is treated as unmatched
        // and falls to the first remaining book.
        val books = dao.allWordbooks().filterNot { it.archived }
        // A null id falls back to the wordbook in the current settings; an unmatched id falls
        // back to the first unarchived wordbook.
        val targetBookId = wordbookId ?: currentSettings().wordbookId
        val selected = books.filter { it.id == targetBookId }
            .ifEmpty { books.take(1) }
        // Only the selected book's archived ids are loaded, since at most one book is selected.
        val archived = selected.flatMap { book -> dao.archivedWordIds(book.id) }.toSet()
        // The fetch limit is raised to at least 3, so a limit of 1 still fetches up to 3 rows.
        // Archived words are removed after the fetch, so the result can be shorter than the fetch
        // limit.
        selected.flatMap { book ->
            dao.unresolvedWrongEntities(book.id, limit = limit.coerceAtLeast(3))
        }.filterNot { it.wordId in archived }
    }

    /**
     * Results keep the DAO's order and are all tagged UNCERTAIN.
     */
    suspend fun uncertainStudyCandidates(wordbookId: String, limit: Int = 20): List<StudyCandidate> =
        withContext(Dispatchers.IO) {
            dao.uncertainLearningEntities(wordbookId, limit).map { StudyCandidate(it, StudyCandidateType.UNCERTAIN) }
        }

    suspend fun wrongWordsForEventDate(wordbookId: String, date: LocalDate): List<WordEntity> =
        withContext(Dispatchers.IO) {
            // The day's events are loaded for every book and narrowed in memory to wrong answers
            // in this book; distinct keeps the order of the first wrong answer for each word.
            val wrongIds = eventsForDate(date)
                .filter { it.wordbookId == wordbookId && !it.isCorrect }
                .map { it.wordId }
                .distinct()
            // Words deleted or archived since the answer are not in this map and are dropped at
            // the end.
            val archivedIds = dao.archivedWordIds(wordbookId).toSet()
            val words = dao.allWords(wordbookId).filterNot { it.wordId in archivedIds }
            val wordsById = words.associateBy { it.wordId }
            wrongIds.mapNotNull { wordsById[it] }
        }

    suspend fun unresolvedWrongWordsForDate(wordbookId: String, date: LocalDate): List<WordEntity> =
        withContext(Dispatchers.IO) {
            // The day is bounded in the device's time zone, from midnight to the next midnight.
            val zone = ZoneId.systemDefault()
            val start = date.atStartOfDay(zone).toInstant().toEpochMilli()
            val end = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            // The limit of 100 applies before archived words are removed.
            dao.unresolvedWrongEntitiesBetween(wordbookId, start, end, limit = 100)
                .filterNot { it.wordId in dao.archivedWordIds(wordbookId).toSet() }
        }

    /**
     * The whole answer commit runs in one transaction, so if any step throws, none of its writes
     * remain.
     */
    suspend fun commitAnswer(attempt: AnswerAttempt): AnswerCommitResult = withContext(Dispatchers.IO) {
        database.withTransaction {
            commitAnswerBody(attempt)
        }
    }

    suspend fun resolveWrong(wordbookId: String, wordId: Int) {
        withContext(Dispatchers.IO) {
            database.withTransaction {
                resolveWrongWords(wordbookId, wordId)
            }
        }
    }

    suspend fun archiveWrong(wordbookId: String, wordId: Int, reason: String) {
        withContext(Dispatchers.IO) {
            archiveWrongInBackground(wordbookId, wordId, reason)
        }
    }

    /**
     * The restore must update exactly one row; zero updated rows throws IllegalStateException with
     * the message below.
     */
    suspend fun restoreArchivedWrong(wordbookId: String, wordId: Int) = withContext(Dispatchers.IO) {
        val restored = dao.restoreWrongState(wordbookId, wordId)
        check(restored == 1) { "归档错题不存在" }
    }

    suspend fun unresolvedWrong(wordbookId: String? = null): List<WordWithWrong> = withContext(Dispatchers.IO) {
        UnresolvedWrongLoader(wordbookId, this@TorvoZaRepository)()
    }

    suspend fun allUnresolvedWrong(): List<WordWithWrong> = withContext(Dispatchers.IO) {
        // Archived flags are keyed by book and word id together, because word ids are numbered
        // within each wordbook (see nextWordId in addWord).
        val archivedIds = dao.allLearningFlagsForBackup()
            .filter { it.archived }
            .map { it.wordbookId to it.wordId }
            .toSet()
        // Words whose learning flag is archived are dropped by matching the (wordbookId, wordId)
        // pair.
        dao.allUnresolvedWrongWords().filter { (it.wordbookId to it.wordId) !in archivedIds }
    }

    suspend fun allArchivedWrong(): List<ArchivedWrongWord> = withContext(Dispatchers.IO) {
        dao.allArchivedWrongWords()
    }

    /**
     * The flag changes made by markUncertainWords commit or roll back together.
     */
    suspend fun markUncertain(wordbookId: String, wordId: Int): Unit = withContext(Dispatchers.IO) {
        database.withTransaction { markUncertainWords(wordbookId, wordId) }
    }

    // Clears the uncertain flag on every word that shares the given word's spelling.
    suspend fun clearUncertain(wordbookId: String, wordId: Int): Unit = withContext(Dispatchers.IO) {
        database.withTransaction {
            // An unknown word throws before any flag is changed.
            val source = dao.word(wordbookId, wordId) ?: throw IllegalArgumentException("词条不存在")
            // The lookup takes only the spelling, with no wordbook argument. Entries that have no
            // flag row are skipped, and no row is created for them.
            dao.wordsWithSpelling(source.spelling).forEach { word ->
                dao.learningFlag(word.wordbookId, word.wordId)?.let { flag ->
                    dao.upsertLearningFlag(flag.copy(uncertain = false))
                }
            }
        }
    }

    suspend fun archiveLearningWord(wordbookId: String, wordId: Int): Unit = withContext(Dispatchers.IO) {
        database.withTransaction {
            val primary = dao.word(wordbookId, wordId)
                ?: throw IllegalArgumentException("词条不存在")
            // Every matching entry gets the same archive timestamp.
            val archivedAt = System.currentTimeMillis()
            // A missing flag row is created. Archiving also clears the uncertain mark, so an
            // archived word does not stay in the uncertain list.
            dao.wordsWithSpelling(primary.spelling).forEach { entry ->
                val existing = dao.learningFlag(entry.wordbookId, entry.wordId)
                    ?: LearningFlagEntity(entry.wordbookId, entry.wordId)
                dao.upsertLearningFlag(
                    existing.copy(
                        archived = true,
                        uncertain = false,
                        archivedAt = archivedAt,
                    ),
                )
                // The wrong-word state is archived only where one exists, with the same reason
                // text as WRONG_RESOLUTION_LEARNING_ARCHIVE.
                dao.wrongState(entry.wordbookId, entry.wordId)?.let {
                    dao.archiveWrongState(
                        wordbookId = entry.wordbookId,
                        wordId = entry.wordId,
                        reason = "LEARNING_ARCHIVE",
                        archivedAt = archivedAt,
                    )
                }
            }
        }
    }

    suspend fun restoreLearningWord(wordbookId: String, wordId: Int): Unit = withContext(Dispatchers.IO) {
        database.withTransaction { RestoreLearningWordTransaction(this@TorvoZaRepository, wordbookId, wordId)() }
    }

    suspend fun archivedLearningWords(): List<LearningFlaggedWord> = withContext(Dispatchers.IO) {
        // Keep only the first entry per spelling, compared trimmed and lower-cased.
        val seen = mutableSetOf<String>()
        // seen.add returns false for a repeat, so the DAO's order decides which entry survives.
        dao.archivedLearningWords().filter { seen.add(it.spelling.trim().lowercase()) }
    }

    suspend fun uncertainLearningWords(): List<LearningFlaggedWord> = withContext(Dispatchers.IO) {
        // Keep only the first row per trimmed, lowercased spelling.
        dao.uncertainLearningWords()
            .distinctBy { it.spelling.trim().lowercase(Locale.ROOT) }
    }

    /** Count of uncertain learning words, in the given wordbook or else the current one. */
    suspend fun uncertainLearningCount(wordbookId: String? = null): Int = withContext(Dispatchers.IO) {
        // A null id falls back to the current wordbook in settings.
        val targetWordbookId = wordbookId ?: currentSettings().wordbookId
        dao.uncertainLearningCount(targetWordbookId)
    }

    /** Recent learned word facts; the limit is clamped to 1..500. */
    suspend fun recentLearnedWordFacts(limit: Int = 200): List<WordLearningFact> = withContext(Dispatchers.IO) {
        // A limit of 0 becomes 1 and a limit of 1000 becomes 500.
        dao.recentWordLearningFacts(limit.coerceIn(1, 500))
    }
    /**
     * Uses the same 1..500 clamp as recentLearnedWordFacts.
     */
    suspend fun recentWrongAnswerFacts(limit: Int = 200): List<WordLearningFact> = withContext(Dispatchers.IO) {
        dao.recentWrongAnswerFacts(limit.coerceIn(1, 500))
    }

    /**
     * Today is the range [today, tomorrow) at local midnights.
     */
    suspend fun todayCounts(wordbookId: String? = null): StudyCounts {
        val targetWordbookId = wordbookId ?: currentSettings().wordbookId
        return statistics(targetWordbookId, LocalDate.now(), LocalDate.now().plusDays(1)).counts
    }

    /**
     * This is a rolling seven days: six days back through today, not a calendar week. On a
     * Wednesday it starts on the previous Thursday.
     */
    suspend fun weekCounts(wordbookId: String? = null): StudyCounts {
        val targetWordbookId = wordbookId ?: currentSettings().wordbookId
        return statistics(targetWordbookId, LocalDate.now().minusDays(6), LocalDate.now().plusDays(1)).counts
    }

    /**
     * A month runs from its first day up to the first day of the next month, exclusive.
     */
    suspend fun monthStatistics(wordbookId: String? = null, month: YearMonth = YearMonth.now()): StatisticsSnapshot {
        val targetWordbookId = wordbookId ?: currentSettings().wordbookId
        return statistics(targetWordbookId, month.atDay(1), month.plusMonths(1).atDay(1))
    }

    /**
     * Events from every wordbook are included.
     */
    suspend fun allWordbooksStatistics(
        start: LocalDate,
        endExclusive: LocalDate,
    ): StatisticsSnapshot = withContext(Dispatchers.IO) {
        val zone = ZoneId.systemDefault()
        val events = eventsBetween(start, endExclusive)
        // Events are grouped by local date and sorted ascending; days with no events have no
        // entry.
        val days = events
            .groupBy { Instant.ofEpochMilli(it.answeredAt).atZone(zone).toLocalDate() }
            .toSortedMap()
            .map { (date, items) -> daySummary(date, items) }
        StatisticsSnapshot(counts = aggregateCounts(events, zone), days = days)
    }

    suspend fun allWordbooksMonthStatistics(month: YearMonth): StatisticsSnapshot {
        val start = month.atDay(1)
        val endExclusive = month.plusMonths(1).atDay(1)
        return allWordbooksStatistics(start, endExclusive)
    }

    suspend fun allWordbooksTodayCounts(): StudyCounts {
        return allWordbooksStatistics(LocalDate.now(), LocalDate.now().plusDays(1)).counts
    }

    suspend fun allWordbooksWeekCounts(): StudyCounts {
        return allWordbooksStatistics(LocalDate.now().minusDays(6), LocalDate.now().plusDays(1)).counts
    }

    /**
     * Null means every wordbook. All events are loaded through the backup query and filtered in
     * memory.
     */
    suspend fun allTimeCounts(wordbookId: String? = null): StudyCounts = withContext(Dispatchers.IO) {
        val zone = ZoneId.systemDefault()
        // activeDays then counts the distinct local dates among the remaining events.
        val events = dao.allStudyEventsForBackup().filter { wordbookId == null || it.wordbookId == wordbookId }
        aggregateCounts(events, zone)
    }

    /**
     * Events for the range are loaded for all books, then narrowed to this book before grouping
     * and counting.
     */
    suspend fun statistics(
        wordbookId: String,
        start: LocalDate,
        endExclusive: LocalDate,
    ): StatisticsSnapshot = withContext(Dispatchers.IO) {
        val zone = ZoneId.systemDefault()
        val events = eventsBetween(start, endExclusive).filter { it.wordbookId == wordbookId }
        val days = events
            .groupBy { Instant.ofEpochMilli(it.answeredAt).atZone(zone).toLocalDate() }
            .toSortedMap()
            .map { (date, items) -> daySummary(date, items) }
        StatisticsSnapshot(counts = aggregateCounts(events, zone), days = days)
    }

    // Builds a summary for every wordbook, archived ones included; archived words are
    // left out of the wrong-word and due-review counts.
    suspend fun allWordbooks(): List<WordbookSummary> = withContext(Dispatchers.IO) {
        val selectedId = currentSettings().wordbookId
        val today = LocalDate.now().toString()
        // Each wordbook costs several DAO queries. Only the wrong and due counts exclude archived
        // words; wordCount and learnedCount come from the DAO unfiltered.
        dao.allWordbooksIncludingArchived().map { wordbook ->
            val archivedWordIds = dao.archivedWordIds(wordbook.id).toSet()
            WordbookSummary(
                id = wordbook.id,
                name = wordbook.name,
                builtIn = wordbook.builtIn,
                wordCount = dao.wordCount(wordbook.id),
                current = wordbook.id == selectedId,
                archived = wordbook.archived,
                taskEnabled = wordbook.taskEnabled,
                learnedCount = dao.learnedWordCount(wordbook.id),
                wrongCount = dao.unresolvedWrongWords(wordbook.id)
                    .count { it.wordId !in archivedWordIds },
                dueCount = dao.dueReviewWords(wordbook.id, today)
                    .count { it.wordId !in archivedWordIds }
            )
        }
    }

    suspend fun switchWordbook(wordbookId: String) = withContext(Dispatchers.IO) {
        // Only ids returned by dao.allWordbooks() are accepted; anything else throws
        // IllegalArgumentException before the settings change.
        require(dao.allWordbooks().any { it.id == wordbookId }) { "词书不存在或已归档" }
        settings.setWordbookId(wordbookId)
    }

    fun searchWords(query: String): Flow<List<WordSearchMatch>> {
        val normalizedQuery = normalizeWordSpelling(query)
        // A blank query returns a one-item flow of an empty list and never queries the database.
        if (normalizedQuery.isBlank()) return flowOf(emptyList())
        // Escape LIKE wildcards so the query is matched literally.
        val likeQuery = "%${
            normalizedQuery
                .replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_")
        }%"
        // Backslashes are escaped first so the escapes added for % and _ are not doubled; a query
        // of 50%_a becomes %50\%\_a%. One row more than WORD_SEARCH_LIMIT is requested. sortedBy
        // on a Boolean puts false first, so exact normalized matches lead, and the stable sort
        // keeps the DAO order within each group. flowOn runs the mapping and the upstream flow on
        // the Default dispatcher.
        return SearchWordsFlow(dao.searchWords(likeQuery = likeQuery, limit = WORD_SEARCH_LIMIT + 1), normalizedQuery)
            .map { matches -> matches.sortedBy { normalizeWordSpelling(it.word.spelling) != normalizedQuery } }
            .flowOn(Dispatchers.Default)
    }

    suspend fun createWordbook(name: String): String = withContext(Dispatchers.IO) {
        createWordbookAction(name, repository = this@TorvoZaRepository)
    }

    /**
     * All checks and the insert share one transaction. Failed checks throw
     * IllegalArgumentException, except the id check, which throws IllegalStateException.
     */
    suspend fun addWord(wordbookId: String, entry: WordImportEntry): Unit = withContext(Dispatchers.IO) {
        database.withTransaction {
            val wordbook = dao.wordbook(wordbookId)
                ?: throw IllegalArgumentException("词书不存在")
            require(!wordbook.builtIn) { "内置词书不能手工修改" }
            require(!wordbook.archived) { "请先恢复词书，再修改词条" }

            // Text is converted to composed Unicode form before trimming, so differently encoded
            // forms of the same text compare equal.
            val word = normalize(entry.word).trim()
            val meaning = normalize(entry.meaning).trim()
            require(word.isNotEmpty() && meaning.isNotEmpty()) { "单词和释义不能为空" }

            // The stored spelling keeps the typed form, and normalizedSpelling holds the key used
            // for duplicate checks and search.
            val spelling = normalizeWordSpelling(word)
            // Any existing entry in this book with the same normalized spelling blocks the add.
            require(dao.countNormalizedSpelling(wordbookId, spelling) == 0) { "该词书已经包含 $word" }

            val wordId = dao.nextWordId(wordbookId)
            // A non-positive next id stops the insert with IllegalStateException.
            check(wordId > 0) { "词书已达到词条编号上限" }

            // Optional fields that are blank after trimming are stored as null.
            dao.insertNewWord(
                WordEntity(
                    wordbookId = wordbookId,
                    wordId = wordId,
                    spelling = word,
                    phonetic = entry.phonetic?.let(::normalize)?.trim()?.takeIf(String::isNotEmpty),
                    meaning = meaning,
                    example = entry.example?.let(::normalize)?.trim()?.takeIf(String::isNotEmpty),
                    normalizedSpelling = spelling,
                )
            )
        }
    }

    suspend fun updateWord(original: WordEntity, entry: WordImportEntry): Unit = withContext(Dispatchers.IO) {
        database.withTransaction { updateWordBody(original, entry) }
    }

    suspend fun deleteWord(original: WordEntity): Unit = withContext(Dispatchers.IO) {
        database.withTransaction { deleteWordBody(original) }
    }

    /**
     * Callers use this check before editing or deleting a word. A missing, built-in or archived
     * book throws IllegalArgumentException; an active study session in the same book, or an entry
     * that changed since it was loaded, throws IllegalStateException.
     */
    internal suspend fun requireEditableWord(original: WordEntity) {
        val wordbook = requireNotNull(dao.wordbook(original.wordbookId)) { "词书不存在" }
        require(!wordbook.builtIn) { "内置词书不能手工修改" }
        require(!wordbook.archived) { "请先恢复词书，再修改词条" }
        check(activeStudySession()?.wordbookId != original.wordbookId) {
            "请先结束该词书的学习，再修改词条"
        }
        val current = dao.word(original.wordbookId, original.wordId)
        // Data-class equality compares every field, so any change since the caller loaded the
        // entry fails this check.
        check(current == original) { "词条已变更，请重新搜索后再操作" }
    }

    // Gives the normalized spelling to the first legacy entry that still spells the same word.
    internal suspend fun promoteRemainingLegacyDuplicate(original: WordEntity) {
        // An entry with no normalized spelling promotes nothing.
        val spelling = original.normalizedSpelling ?: return
        // Legacy rows are compared by normalizing their spelling again, and the first match in DAO
        // order is promoted.
        val replacement = dao.legacySpellingDuplicates(original.wordbookId)
            .firstOrNull { normalizeWordSpelling(it.spelling) == spelling } ?: return
        // The promotion must update exactly one row, or IllegalStateException is thrown.
        check(dao.promoteLegacySpelling(original.wordbookId, replacement.wordId, spelling) == 1)
    }

    suspend fun renameWordbook(wordbookId: String, name: String): Unit = withContext(Dispatchers.IO) {
        renameWordbookAction(name, repository = this@TorvoZaRepository, wordbookId)
    }

    /**
     * The existence check and the update are separate calls, not a transaction.
     */
    suspend fun setWordbookTaskEnabled(wordbookId: String, enabled: Boolean): Unit = withContext(Dispatchers.IO) {
        requireNotNull(dao.wordbook(wordbookId)) { "词书不存在" }
        dao.setWordbookTaskEnabled(wordbookId, enabled)
    }

    suspend fun archiveWordbook(wordbookId: String): Unit = withContext(Dispatchers.IO) {
        val wordbook = requireNotNull(dao.wordbook(wordbookId)) { "词书不存在" }
        require(!wordbook.builtIn) { "内置词书不能归档" }
        // The settings are moved to the built-in book before the flag is set, so the current
        // wordbook never points at this book once it is archived.
        if (currentSettings().wordbookId == wordbookId) {
            settings.setWordbookId(BUILTIN_WORDBOOK_ID)
        }
        dao.setWordbookArchived(wordbookId, true)
    }

    suspend fun restoreWordbook(wordbookId: String): Unit = withContext(Dispatchers.IO) {
        val wordbook = requireNotNull(dao.wordbook(wordbookId)) { "词书不存在" }
        require(!wordbook.builtIn) { "内置词书不需要恢复" }
        dao.setWordbookArchived(wordbookId, false)
    }

    suspend fun deleteWordbook(wordbookId: String): Unit = withContext(Dispatchers.IO) {
        // Whether the deleted book is current is read before deletion, because its row is gone
        // afterwards.
        val fallback = currentSettings().wordbookId == wordbookId
        database.withTransaction {
            deleteWordbookData(wordbookId)
        }
        // Settings change only after the transaction commits; if the delete throws, the current
        // wordbook is left as it was.
        if (fallback) settings.setWordbookId(BUILTIN_WORDBOOK_ID)
    }

    suspend fun importWordbook(name: String, entries: List<WordImportEntry>): String = withContext(Dispatchers.IO) {
        importWordbookData(name, entries)
    }

    suspend fun exportWordbook(wordbookId: String): WordbookExportData = withContext(Dispatchers.IO) {
        val wordbook = requireNotNull(dao.wordbook(wordbookId)) { "词书不存在" }
        WordbookExportData(
            name = wordbook.name,
            entries = dao.allWordsWithWrongCount(wordbookId).map {
                WordbookExportEntry(
                    word = it.spelling,
                    meaning = it.meaning,
                    phonetic = it.phonetic,
                    example = it.example,
                    wrongCount = it.wrongCount,
                )
            },
        )
    }

    suspend fun eventCount(): Int = withContext(Dispatchers.IO) {
        dao.studyEventCount()
    }

    /**
     * The backup gathers the settings snapshot and every table, archived wordbooks included,
     * stamps it with the current time and encodes it to a string.
     */
    suspend fun createBackup(): String = withContext(Dispatchers.IO) {
        NativeBackupCodec.encode(
            NativeBackup(
                exportedAt = System.currentTimeMillis(),
                settings = currentSettings(),
                wordbooks = dao.allWordbooksIncludingArchived(),
                words = dao.allWordsForBackup(),
                studyEvents = dao.allStudyEventsForBackup(),
                reviewStates = dao.allReviewStatesForBackup(),
                wrongStates = dao.allWrongStatesForBackup(),
                learningFlags = dao.allLearningFlagsForBackup(),
            ),
        )
    }

    /**
     * Preview parsing can throw JSONException, which the annotation declares for Java callers.
     */
    @Throws(JSONException::class)
    fun inspectBackup(raw: String): BackupPreview = NativeBackupCodec.preview(raw)

    fun inspectLegacyBackup(raw: String): LegacyBackupPreview = LegacyBackupCodec.preview(raw)

    /**
     * The old wordbooks, words and wrong words are added next to the existing data, which stays.
     */
    suspend fun importLegacyBackup(raw: String): LegacyImportResult = withContext(Dispatchers.IO) {
        val data = LegacyBackupCodec.decode(raw)
        // Settings from the old backup are laid over the current ones, so fields the backup lacks
        // keep their present values.
        val settings = data.settings.overlayOn(currentSettings())
        // The mapper receives the existing wordbooks and the id function, so the same legacy
        // source maps to the same wordbook id on every import.
        val imported = LegacyBackupMapper.mapToNative(
            data = data,
            existingWordbooks = dao.allWordbooksIncludingArchived(),
            stableWordbookId = ::stableLegacyWordbookId,
        )
        val nativeBackup = imported.backup.copy(settings = settings)
        // Wordbooks, words and wrong states are inserted in one transaction.
        database.withTransaction {
            nativeBackup.wordbooks.forEach { dao.insertWordbook(it) }
            dao.insertWords(nativeBackup.words)
            dao.insertWrongStates(nativeBackup.wrongStates)
        }
        // The settings are replaced only after the inserts commit, so a failed insert leaves them
        // unchanged.
        this@TorvoZaRepository.settings.replaceSettings(nativeBackup.settings)
        // The word count comes from the mapper, and the wordbook and wrong-state counts come from
        // the inserted lists.
        LegacyImportResult(
            wordbooksImported = nativeBackup.wordbooks.size,
            wordsImported = imported.wordCount,
            wrongStatesImported = nativeBackup.wrongStates.size,
            settingsImported = data.settings.present,
            ignoredSections = data.ignoredSections,
        )
    }

    suspend fun restoreBackup(raw: String): Int = withContext(Dispatchers.IO) {
        RestoreBackupOperation(raw, this@TorvoZaRepository)()
    }

    /**
     * nameUUIDFromBytes builds a type 3, MD5-based UUID from the prefixed source id, so the result
     * is the same for a given id every time: the legacy- prefix followed by a 36-character UUID.
     */
    private fun stableLegacyWordbookId(sourceId: String): String =
        "legacy-" + UUID.nameUUIDFromBytes(
            "torvoza-legacy:$sourceId".toByteArray(Charsets.UTF_8),
        ).toString()

    /**
     * The setters pass straight to the settings store with no checks here.
     */
    suspend fun setDailyNewTarget(value: Int) = settings.setDailyNewTarget(value)
    suspend fun setDailyReviewTarget(value: Int) = settings.setDailyReviewTarget(value)
    suspend fun setAutoplay(value: Boolean) = settings.setAutoplay(value)
    suspend fun setCorrectFeedbackMs(value: Int) = settings.setCorrectFeedbackMs(value)
    suspend fun setManualContinueCorrect(value: Boolean) = settings.setManualContinueCorrect(value)
    suspend fun setPronunciation(rate: Float, pitch: Float) = settings.setPronunciation(rate, pitch)
    suspend fun setWrongSpellingMode(value: String) = settings.setWrongSpellingMode(value)
    suspend fun setThemeMode(value: String) = settings.setThemeMode(value)
    suspend fun setCustomBackgroundUri(value: String?) = settings.setCustomBackgroundUri(value)
    suspend fun setCustomBackgroundOpacity(value: Float) = settings.setCustomBackgroundOpacity(value)
    suspend fun setAiConfiguration(enabled: Boolean, provider: String, baseUrl: String, model: String) =
        settings.setAiConfiguration(enabled, provider, baseUrl, model)
    suspend fun setAiPersona(value: String) = settings.setAiPersona(value)
    suspend fun setWordbookId(value: String) = settings.setWordbookId(value)
    suspend fun setReminder(enabled: Boolean, time: String) = settings.setReminder(enabled, time)

    /**
     * One local calendar day, from midnight to the next midnight.
     */
    private suspend fun eventsForDate(date: LocalDate): List<StudyEventEntity> =
        eventsBetween(date, date.plusDays(1))

    private suspend fun eventsBetween(start: LocalDate, endExclusive: LocalDate): List<StudyEventEntity> {
        val zone = ZoneId.systemDefault()
        // atStartOfDay takes the zone's actual first instant of the day, which also holds on days
        // where clock changes move midnight.
        val startMs = start
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()
        val endMs = endExclusive
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()
        // The start is inclusive and the end exclusive, so consecutive ranges never count an event
        // twice.
        return dao.eventsBetween(
            startInclusive = startMs,
            endExclusive = endMs,
        )
    }

    /**
     * The categories can overlap: an event with isNew set and mode "scheduled_review" counts in
     * both newAnswers and reviewAnswers. They need not add up to answers, but correct plus
     * wrong always equals it.
     */
    private fun daySummary(date: LocalDate, events: List<StudyEventEntity>): StudyDaySummary = StudyDaySummary(
        date = date.toString(),
        answers = events.size,
        newAnswers = events.count { it.mode == "new_word" || it.isNew },
        reviewAnswers = events.count { it.mode == "scheduled_review" || it.mode == "low_energy_review" },
        retryAnswers = events.count { it.mode == "wrong_review" },
        correct = events.count { it.isCorrect },
        wrong = events.count { !it.isCorrect },
    )

    /**
     * Counts events in the same way as daySummary, and adds activeDays, the number of distinct
     * local dates in the given zone.
     */
    private fun aggregateCounts(events: List<StudyEventEntity>, zone: ZoneId): StudyCounts = StudyCounts(
        answers = events.size,
        correct = events.count { it.isCorrect },
        wrong = events.count { !it.isCorrect },
        newAnswers = events.count { it.mode == "new_word" || it.isNew },
        reviewAnswers = events.count { it.mode == "scheduled_review" || it.mode == "low_energy_review" },
        retryAnswers = events.count { it.mode == "wrong_review" },
        activeDays = events.map { Instant.ofEpochMilli(it.answeredAt).atZone(zone).toLocalDate() }.distinct().size,
    )

    /**
     * The mode strings equal the literals used when counting statistics and when counting events
     * in the free-study and low-energy builders.
     */
    companion object {
        const val MODE_NEW = "new_word"
        const val MODE_REVIEW = "scheduled_review"
        const val MODE_UNCERTAIN = "uncertain_review"
        const val MODE_WRONG_REVIEW = "wrong_review"
        const val MODE_FREE = "free_study"
        const val MODE_LOW_ENERGY = "low_energy_review"
        const val AUTO_ARCHIVE_CORRECT_STREAK = 3
        const val WRONG_RESOLUTION_CORRECTED = "CORRECTED"
        const val WRONG_RESOLUTION_TOO_EASY = "TOO_EASY"
        const val WRONG_RESOLUTION_MASTERED = "MASTERED"
        const val WRONG_RESOLUTION_LEARNING_ARCHIVE = "LEARNING_ARCHIVE"
        const val WRONG_RESOLUTION_AUTO_THREE_CORRECT = "AUTO_THREE_CORRECT"

        // searchWords asks the DAO for this many rows plus one.
        const val WORD_SEARCH_LIMIT = 50
        // Caps the retry cards placed before the daily selection.
        private const val DAILY_WRONG_RETRY_LIMIT = 3
        internal const val AUTO_ARCHIVE_CONFIRM_DAYS = 3L
    }
}

// Wordbook selected when the current one is archived or deleted.
private const val BUILTIN_WORDBOOK_ID = "builtin-cet4"

// Typed or imported text in Unicode's composed form; callers trim it themselves.
internal fun normalize(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFC)

// A new custom wordbook with no words; returns its id.
private suspend fun createWordbookAction(name: String, repository: TorvoZaRepository): String {
    // The name is trimmed before the empty check, so a name of only spaces is refused.
    val trimmedName = name.trim()
    require(trimmedName.isNotEmpty()) { "词书名称不能为空" }
    // A random UUID with the custom- prefix gives each new book a distinct id that cannot collide
    // with the legacy- ids.
    val id = "custom-${UUID.randomUUID()}"
    // The row is inserted directly, with no transaction and no word rows.
    repository.dao.insertWordbook(WordbookEntity(id, trimmedName, builtIn = false, createdAt = System.currentTimeMillis()))
    return id
}

/**
 * The rename shares the create path's trim and empty-name rule.
 */
private suspend fun renameWordbookAction(name: String, repository: TorvoZaRepository, wordbookId: String) {
    val trimmedName = name.trim()
    require(trimmedName.isNotEmpty()) { "词书名称不能为空" }
    val wordbook = requireNotNull(repository.dao.wordbook(wordbookId)) { "词书不存在" }
    // Built-in books keep their names; an unknown id fails earlier with IllegalArgumentException
    // from requireNotNull.
    require(!wordbook.builtIn) { "内置词书不能重命名" }
    repository.dao.renameWordbookTitle(wordbookId, trimmedName)
}
