package io.torvoza.app.data.repository

import android.content.Context
import androidx.room.withTransaction
import io.torvoza.app.data.db.TorvoZaDatabase
import io.torvoza.app.data.settings.BackupUsage
import io.torvoza.app.data.settings.SettingsStore
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.withContext

class TorvoZaRepository(
    private val context: Context,
    private val database: TorvoZaDatabase,
    private val settings: SettingsStore,
) {
    private val dao = database.dao()
    private val legacyNativeAlias = "cet4"

    val settingsFlow = settings.settings

    val backupStatus = settings.backupStatus

    /**
     * Each settings change cancels the previous query and switches to the active wordbook.
     */
    val unresolvedWrongFlow = settings.settings.flatMapLatest { current ->
        dao.unresolvedWrong(default = currentWordbook(current.activeNativewordsWordbookId))
    }

    suspend fun initializeBackupStatus(firstSeenAt: Long) = settings.initializeBackupStatus(firstSeenAt)

    suspend fun recordSuccessfulBackup(at: Long = System.currentTimeMillis()) =
        settings.recordSuccessfulBackup(at)

    suspend fun dismissExportReminder() = settings.dismissExportReminder()

    // Counts up to seven distinct recent study days, walking back one day at a time.
    suspend fun backupUsage(zone: ZoneId = ZoneId.systemDefault()): BackupUsage = withContext(Dispatchers.IO) {
        var studyDays = 0
        // Long.MAX_VALUE lets the first lookup find the latest study of all.
        var pageEnd = Long.MAX_VALUE
        while (studyDays < 7) {
            val latest = dao.latestStudyAtBefore(pageEnd) ?: break
            studyDays += 1
            // Moving the bound to the start of that study's local day makes the next lookup skip
            // the rest of that day, so each pass counts one distinct calendar day. A study at
            // 15:00 sets the bound to 00:00 that day, and the next hit comes from an earlier day.
            pageEnd = Instant.ofEpochMilli(latest)
                .atZone(zone)
                .toLocalDate()
                .atStartOfDay(zone)
                .toInstant()
                .toEpochMilli()
        }
        BackupUsage(
            studyDays,
            dao.distinctStudiedWordCount(),
        )
    }

    suspend fun ensureSeed(): Int = withContext(Dispatchers.IO) {
        database.withTransaction {
            val seeder = NativewordsSeeder(context)
            val catalogue = seeder.readCatalogue()
            dao.insertWordbooks(catalogue.wordbooks)
            // This skips reseeding only when every catalogue wordbook has a row and at least one
            // word exists.
            if (dao.wordbookCount() == catalogue.wordbooks.size && dao.wordCount() > 0) {
                return@withTransaction dao.wordCount()
            }
            catalogue.wordbooks.forEach { wordbook ->
                val file = runCatching { seeder.readRelease(wordbook) }.getOrNull()
                // A release that fails to read marks only that wordbook FAILED. The loop then
                // moves on to the others.
                if (file == null) {
                    dao.updateWordbook(
                        wordbook.copy(
                            currentIndexStatus = "FAILED",
                            currentIndexedVersion = null,
                            lastIndexFailedAt = System.currentTimeMillis(),
                        ),
                    )
                    return@forEach
                }
                val localized = NativewordsSeeder.localizedWordbook(wordbook, file, "en")
                dao.insertWordbooks(listOf(localized))
                seeder.chunks(file.words)
                    .map { batch -> batch.mapIndexed { index, word -> seeder.word(word, localized.id, index + 1) } }
                    .forEach { dao.insertWords(it) }
                // This row keeps the release JSON. Position 0 and the maximum rank keep it apart
                // from the real words.
                dao.insertWords(
                    listOf(
                        CanonicalWordEntity(
                            id = "__torvoza_metadata__:${localized.id}",
                            wordbookId = localized.id,
                            lemma = "__torvoza_metadata__",
                            alternateForms = file.toJson().toString(),
                            frequencyRank = Int.MAX_VALUE,
                            bundledBuiltinRank = null,
                            position = 0,
                        ),
                    ),
                )
                // PUBLISHED is set before the relations are inserted. Everything runs in one
                // transaction, so a later failure rolls this back too.
                dao.updateWordbook(
                    localized.copy(
                        currentIndexStatus = "PUBLISHED",
                        currentIndexedVersion = localized.releaseVersion,
                        lastIndexFailedAt = null,
                    ),
                )
                seeder.chunks(file.relations)
                    .map { batch -> batch.mapNotNull { seeder.relation(it, localized.id, createdAt = 0L) } }
                    .forEach { dao.insertRelations(it) }
            }
            dao.wordCount()
        }
    }

    suspend fun currentSettings() = settings.settings.first()

    suspend fun reminderCounts(wordbookId: String, date: LocalDate = LocalDate.now()) = withContext(Dispatchers.IO) {
        // LocalDate.toString gives the ISO yyyy-MM-dd form.
        dao.reminderCounts(wordbookId, date.toString())
    }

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

        const val WORD_SEARCH_LIMIT = 50
        private const val DAILY_WRONG_RETRY_LIMIT = 3
        private const val AUTO_ARCHIVE_CONFIRM_DAYS = 3L
    }
}
