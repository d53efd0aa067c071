package io.torvoza.app.data.repository

import io.torvoza.app.data.backup.BackupPreview
import io.torvoza.app.data.backup.NativeBackup
import io.torvoza.app.data.backup.NativeBackupCodec
import io.torvoza.app.data.db.StudyCounts
import io.torvoza.app.data.db.StudyDaySummary
import io.torvoza.app.data.db.StudyEventEntity
import io.torvoza.app.data.db.TorvoZaDao
import io.torvoza.app.data.migration.LegacyBackupCodec
import io.torvoza.app.data.migration.LegacyBackupPreview
import io.torvoza.app.data.settings.SettingsStore
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException

class TorvoZaRepository(
    private val settings: SettingsStore,
    private val dao: TorvoZaDao,
) {

    /**
     * Archived wordbooks are included so a restore brings them back too.
     */
    suspend fun createBackup(): String = withContext(Dispatchers.IO) {
        NativeBackupCodec.encode(
            NativeBackup(
                exportedAtMs = System.currentTimeMillis(),
                settings = currentSettings(),
                wordbooks = dao.allWordbooksIncludingArchived(),
                words = dao.allWordsForBackup(),
                studyEvents = dao.allStudyEventsForBackup(),
                reviewStates = dao.allReviewStatesForBackup(),
                wrongWordStates = dao.allWrongStatesForBackup(),
                learningFlags = dao.allLearningFlagsForBackup(),
            ),
        )
    }

    /**
     * Malformed input surfaces as JSONException to the caller.
     */
    @Throws(JSONException::class)
    fun inspectBackup(raw: String): BackupPreview = NativeBackupCodec.preview(raw)

    fun inspectLegacyBackup(raw: String): LegacyBackupPreview = LegacyBackupCodec.preview(raw)

    suspend fun importLegacyBackup(raw: String): LegacyImportResult = withContext(Dispatchers.IO) {
        val data = LegacyBackupCodec.decode(raw)
        val settings = data.settings.overlayOn(currentSettings())
        val imported = LegacyBackupMapper.mapToNative(
            data = data,
            existingWordbooks = dao.allWordbooksIncludingArchived(),
            stableWordbookId = ::stableLegacyWordbookId,
        )
        val nativeBackup = imported.backup.copy(settings = settings)
        dao.replaceAllFromNativeBackup(
            backup = nativeBackup,
            preserveActiveWordbookId = false,
        )
        LegacyImportResult(
            sourceFileName = data.sourceFileName,
            wordbookCount = nativeBackup.wordbooks.size,
            wordCount = imported.wordCount,
            reviewStateCount = nativeBackup.reviewStates.size,
            wrongWordCount = nativeBackup.wrongWordStates.size,
            learningFlagCount = nativeBackup.learningFlags.size,
            studyEventCount = nativeBackup.studyEvents.size,
        )
    }

    suspend fun restoreBackup(raw: String): Int = withContext(Dispatchers.IO) {
        // The raw text is parsed twice: once for the preview flag, once for the full decode.
        val preview = NativeBackupCodec.preview(raw)
        val backup = NativeBackupCodec.decode(raw)
        // The active wordbook id is kept only when the preview reports that the backup carries
        // settings.
        dao.replaceAllFromNativeBackup(
            backup = backup,
            preserveActiveWordbookId = preview.hasSettings,
        )
        // Only the restored word count is reported.
        backup.words.size
    }

    /**
     * Name-based UUID from the source id, so importing the same legacy file again yields the same
     * wordbook ids instead of fresh ones.
     */
    private fun stableLegacyWordbookId(sourceId: String): String =
        "legacy-" + UUID.nameUUIDFromBytes(
            "torvoza-legacy:$sourceId".toByteArray(Charsets.UTF_8),
        ).toString()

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

    private suspend fun eventsForDate(date: LocalDate): List<StudyEventEntity> =
        eventsBetween(date, date.plusDays(1))

    /**
     * Bounds are local midnights in the system zone, start inclusive and end exclusive, so a
     * daylight-saving change day spans 23 or 25 hours.
     */
    private suspend fun eventsBetween(start: LocalDate, endExclusive: LocalDate): List<StudyEventEntity> {
        val zone = ZoneId.systemDefault()
        val startMs = start
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()
        val endMs = endExclusive
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()
        return dao.eventsBetween(
            startInclusive = startMs,
            endExclusive = endMs,
        )
    }

    /**
     * The categories can overlap: an event with isNew set and mode "scheduled_review" counts in
     * both newWords and scheduledReviews. They need not add up to totalAttempts, but correct plus
     * incorrect always equals it.
     */
    private fun daySummary(date: LocalDate, events: List<StudyEventEntity>): StudyDaySummary = StudyDaySummary(
        date = date.toString(),
        totalAttempts = events.size,
        newWords = events.count { it.mode == "new_word" || it.isNew },
        scheduledReviews = events.count { it.mode == "scheduled_review" || it.mode == "low_energy_review" },
        wrongWordReviews = events.count { it.mode == "wrong_review" },
        correct = events.count { it.isCorrect },
        incorrect = events.count { !it.isCorrect },
    )

    /**
     * activeDays counts distinct calendar dates of answeredAt in the given zone, so the same
     * events can give a different count in another zone.
     */
    private fun aggregateCounts(events: List<StudyEventEntity>, zone: ZoneId): StudyCounts = StudyCounts(
        totalAttempts = events.size,
        correct = events.count { it.isCorrect },
        incorrect = events.count { !it.isCorrect },
        newWords = events.count { it.mode == "new_word" || it.isNew },
        scheduledReviews = events.count { it.mode == "scheduled_review" || it.mode == "low_energy_review" },
        wrongWordReviews = events.count { it.mode == "wrong_review" },
        activeDays = events.map { Instant.ofEpochMilli(it.answeredAt).atZone(zone).toLocalDate() }.distinct().size,
    )

    companion object
}
