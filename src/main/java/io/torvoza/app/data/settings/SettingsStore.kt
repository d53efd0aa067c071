/*
 * Keeps user settings, backup bookkeeping and one in-progress study session in a single
 * Preferences DataStore. Reads go through two Flows that rebuild TorvoZaSettings and BackupStatus
 * from the current preferences, using defaults for missing keys. Writes go through suspend
 * setters, each one DataStore edit, and most of them clamp or whitelist their input before storing
 * it. The study session is stored as a JSON string under one key, encoded and decoded by private
 * helpers. replaceSettings writes every setting in one edit and discards that session. All key
 * names come from the private Keys object.
 */
package io.torvoza.app.data.settings

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import io.torvoza.app.data.repository.ActiveStudySession
import io.torvoza.app.data.repository.ActiveStudySessionCard

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's one preferences file; every SettingsStore of the process shares it.
 */
val Context.torvoZaDataStore: DataStore<Preferences> by preferencesDataStore(name = "torvoza_settings")

/**
 * Any DataStore passed as dataStore receives every read and write. The context is only used to
 * reach the shared default file.
 */
class SettingsStore(
    private val context: Context,
    private val dataStore: DataStore<Preferences> = context.torvoZaDataStore,
) {
    // Emits a fresh TorvoZaSettings whenever the file changes. A missing key falls back to its
    // default: no daily_new_target reads as 20. Only some values are checked on read. Opacity and
    // feedback time are clamped, so a stored 200 ms reads as 500. Spelling mode and persona fall
    // back when they are not in their allowed sets. Other fields pass through as stored. A missing
    // theme_mode reads as "light", while the theme setters fall back to "system" for unknown
    // input.
    val settings: Flow<TorvoZaSettings> = dataStore.data.map { preferences ->
        TorvoZaSettings(
            dailyNewTarget = preferences[Keys.dailyNewTarget] ?: 20,
            dailyReviewTarget = preferences[Keys.dailyReviewTarget] ?: 10,
            autoplayPronunciation = preferences[Keys.autoplay] ?: false,
            reminderEnabled = preferences[Keys.reminderEnabled] ?: true,
            reminderTime = preferences[Keys.reminderTime] ?: "20:00",
            wordbookId = preferences[Keys.wordbookId] ?: "builtin-cet4",
            pronunciationRate = preferences[Keys.pronunciationRate] ?: 1f,
            pronunciationPitch = preferences[Keys.pronunciationPitch] ?: 1f,
            wrongSpellingMode = preferences[Keys.wrongSpellingMode]?.takeIf { it in WrongSpellingModes.all } ?: "repeated",
            themeMode = preferences[Keys.themeMode] ?: "light",
            customBackgroundUri = preferences[Keys.customBackgroundUri],
            customBackgroundOpacity = (preferences[Keys.customBackgroundOpacity] ?: 0.28f).coerceIn(0.1f, 0.85f),
            aiRemoteEnabled = preferences[Keys.aiRemoteEnabled] ?: false,
            aiProvider = preferences[Keys.aiProvider] ?: "local",
            aiBaseUrl = preferences[Keys.aiBaseUrl] ?: "",
            aiModel = preferences[Keys.aiModel] ?: "",
            aiPersona = preferences[Keys.aiPersona]?.takeIf { it in AiPersonas.all } ?: "concise",
            correctFeedbackMs = (preferences[Keys.correctFeedbackMs] ?: 1000).coerceIn(500, 5000),
            manualContinueCorrect = preferences[Keys.manualContinueCorrect] ?: false,
        )
    }

    // A firstSeenAt of 0 means initializeBackupStatus has not run yet. lastSuccessfulBackupAt
    // stays null until recordSuccessfulBackup succeeds.
    val backupStatus: Flow<BackupStatus> = dataStore.data.map { preferences ->
        BackupStatus(
            firstSeenAt = preferences[Keys.backupFirstSeenAt] ?: 0L,
            lastSuccessfulBackupAt = preferences[Keys.lastSuccessfulBackupAt],
            exportReminderDismissed = preferences[Keys.exportReminderDismissed] ?: false,
        )
    }

    suspend fun initializeBackupStatus(firstSeenAt: Long) =
        dataStore.edit {
            // The check runs inside the edit, so later calls never overwrite the first recorded
            // value, even when they pass a newer time.
            if (it[Keys.backupFirstSeenAt] == null) {
                it[Keys.backupFirstSeenAt] = firstSeenAt
            }
        }

    suspend fun recordSuccessfulBackup(at: Long = System.currentTimeMillis()) =
        dataStore.edit {
            // A non-positive time throws IllegalArgumentException inside the edit, which aborts
            // the whole transaction, so neither key is written.
            require(at > 0L)
            it[Keys.lastSuccessfulBackupAt] = at
            // A successful backup also hides the export reminder, the same as
            // dismissExportReminder does.
            it[Keys.exportReminderDismissed] = true
        }

    suspend fun dismissExportReminder() =
        dataStore.edit { it[Keys.exportReminderDismissed] = true }

    suspend fun setDailyNewTarget(value: Int) = dataStore.edit {
        // Clamped to 5..1000, so a request for 2 is stored as 5.
        it[Keys.dailyNewTarget] = value.coerceIn(5, 1000)
    }

    suspend fun setDailyReviewTarget(value: Int) = dataStore.edit {
        // Unlike the new-word target, zero is allowed here, so reviews can be turned off. The
        // range is 0..1000.
        it[Keys.dailyReviewTarget] = value.coerceIn(0, 1000)
    }

    suspend fun setAutoplay(value: Boolean) = dataStore.edit {
        it[Keys.autoplay] = value
    }

    suspend fun setCorrectFeedbackMs(value: Int) = dataStore.edit {
        // Same 500..5000 ms bounds that the settings flow applies on read.
        it[Keys.correctFeedbackMs] = value.coerceIn(500, 5000)
    }

    suspend fun setManualContinueCorrect(value: Boolean) = dataStore.edit {
        it[Keys.manualContinueCorrect] = value
    }

    suspend fun setPronunciation(rate: Float, pitch: Float) = dataStore.edit {
        // Rate and pitch are clamped independently to 0.5..2, so (3.0, 0.2) is stored as (2.0,
        // 0.5).
        it[Keys.pronunciationRate] = rate.coerceIn(0.5f, 2f)
        it[Keys.pronunciationPitch] = pitch.coerceIn(0.5f, 2f)
    }

    suspend fun setThemeMode(value: String) = dataStore.edit {
        // Any value other than the three known modes is stored as "system".
        it[Keys.themeMode] = value.takeIf { mode -> mode in setOf("system", "light", "dark") } ?: "system"
    }

    suspend fun setWrongSpellingMode(value: String) =
        dataStore.edit { it[Keys.wrongSpellingMode] = value.takeIf { mode -> mode in WrongSpellingModes.all } ?: "repeated" }

    suspend fun setCustomBackgroundUri(value: String?) = dataStore.edit {
        // A null or blank URI removes the key, so settings then reports customBackgroundUri as
        // null rather than an empty string.
        if (value != null && value.isNotBlank()) {
            it[Keys.customBackgroundUri] = value
        } else {
            it.remove(Keys.customBackgroundUri)
        }
    }

    suspend fun setCustomBackgroundOpacity(value: Float) = dataStore.edit {
        // The bounds match the read-side clamp in settings, so stored and reported opacity agree.
        it[Keys.customBackgroundOpacity] = value.coerceIn(0.1f, 0.85f)
    }

    suspend fun setAiConfiguration(
        enabled: Boolean,
        provider: String,
        baseUrl: String,
        model: String,
    ) = dataStore.edit {
        it[Keys.aiRemoteEnabled] = enabled
        // An unknown provider is stored as "local". The enabled flag is stored as given, whatever
        // provider results.
        it[Keys.aiProvider] = provider.takeIf { name -> name in setOf("local", "deepseek", "qwen", "custom") } ?: "local"
        // Base URL and model are trimmed, so "  x " is stored as "x". Neither is checked for
        // format or emptiness.
        it[Keys.aiBaseUrl] = baseUrl.trim()
        it[Keys.aiModel] = model.trim()
    }

    suspend fun setReminder(enabled: Boolean, time: String) = dataStore.edit {
        it[Keys.reminderEnabled] = enabled
        // The time string is stored without any format check.
        it[Keys.reminderTime] = time
    }

    suspend fun setAiPersona(value: String) =
        dataStore.edit { it[Keys.aiPersona] = value.takeIf { persona -> persona in AiPersonas.all } ?: "concise" }

    suspend fun setWordbookId(value: String) = dataStore.edit {
        // The wordbook id is stored as given, with no check that such a wordbook exists.
        it[Keys.wordbookId] = value
    }

    // Applies the same clamps and whitelists as the single setters, but in one edit. Readers
    // therefore never see a mix of old and new settings.
    suspend fun replaceSettings(value: TorvoZaSettings) =
        dataStore.edit { preferences ->
            preferences[Keys.dailyNewTarget] = value.dailyNewTarget.coerceIn(5, 1000)
            preferences[Keys.dailyReviewTarget] = value.dailyReviewTarget.coerceIn(0, 1000)
            preferences[Keys.autoplay] = value.autoplayPronunciation
            preferences[Keys.correctFeedbackMs] = value.correctFeedbackMs.coerceIn(500, 5000)
            preferences[Keys.manualContinueCorrect] = value.manualContinueCorrect
            preferences[Keys.reminderEnabled] = value.reminderEnabled
            preferences[Keys.reminderTime] = value.reminderTime
            preferences[Keys.wordbookId] = value.wordbookId
            preferences[Keys.pronunciationRate] = value.pronunciationRate.coerceIn(0.5f, 2f)
            preferences[Keys.pronunciationPitch] = value.pronunciationPitch.coerceIn(0.5f, 2f)
            preferences[Keys.wrongSpellingMode] = value.wrongSpellingMode.takeIf { mode -> mode in WrongSpellingModes.all } ?: "repeated"
            preferences[Keys.themeMode] = value.themeMode.takeIf { mode -> mode in setOf("system", "light", "dark") } ?: "system"
            // The let block returns Unit when it stores, so the remove branch only runs when the
            // URI is null or blank.
            value.customBackgroundUri?.takeIf { it.isNotBlank() }?.let { preferences[Keys.customBackgroundUri] = it }
                ?: preferences.remove(Keys.customBackgroundUri)
            preferences[Keys.customBackgroundOpacity] = value.customBackgroundOpacity.coerceIn(0.1f, 0.85f)
            preferences[Keys.aiRemoteEnabled] = value.aiRemoteEnabled
            preferences[Keys.aiProvider] = value.aiProvider.takeIf { provider -> provider in setOf("local", "deepseek", "qwen", "custom") } ?: "local"
            preferences[Keys.aiBaseUrl] = value.aiBaseUrl.trim()
            preferences[Keys.aiModel] = value.aiModel.trim()
            preferences[Keys.aiPersona] = value.aiPersona.takeIf { persona -> persona in AiPersonas.all } ?: "concise"
            // A stored session may not fit the replaced settings.
            preferences.remove(Keys.activeStudySession)
        }

    // Null when no session is stored or the stored one cannot be read.
    suspend fun activeStudySession(): ActiveStudySession? =
        runCatching {
            // first() reads the current snapshot once instead of following changes. Any exception
            // from decodeSession, such as a missing required field, turns into null through
            // runCatching.
            dataStore.data.first()[Keys.activeStudySession]?.let(::decodeSession)
        }.getOrNull()

    // Each save overwrites the single stored session. Only one session exists at a time.
    suspend fun saveActiveStudySession(session: ActiveStudySession) =
        dataStore.edit { it[Keys.activeStudySession] = encodeSession(session) }

    suspend fun clearActiveStudySession() = dataStore.edit {
        it.remove(Keys.activeStudySession)
    }

    // Builds a flat JSON object from the session's fields. Cards become an array of objects that
    // each hold wordId and type.
    private fun encodeSession(session: ActiveStudySession): String =
        JSONObject().apply {
            put("sessionId", session.sessionId)
            put("source", session.source)
            put("wordbookId", session.wordbookId)
            put("targetDate", session.targetDate)
            put("localDate", session.localDate)
            put("index", session.index)
            put("answers", session.answers)
            put("correct", session.correct)
            put("wrong", session.wrong)
            put("newWords", session.newWords)
            put("reviews", session.reviews)
            put("retries", session.retries)
            put("free", session.free)
            // The question options are written as a JSON array of strings, which decodeSession
            // reads back one by one.
            put("questionOptions", JSONArray(session.questionOptions))
            put("cards", JSONArray().also { array ->
                session.cards.forEach { card ->
                    array.put(JSONObject().put("wordId", card.wordId).put("type", card.type))
                }
            })
        }.toString()

    // Several fields are required: sessionId, source, wordbookId, localDate, the cards array, and
    // each card's wordId and type. A missing one makes getString or getInt throw. Counters and
    // index default to 0 and questionOptions defaults to an empty list, so sessions saved without
    // them still load.
    private fun decodeSession(raw: String): ActiveStudySession {
        val root = JSONObject(raw)
        val cards = root.getJSONArray("cards")
        // targetDate becomes null when it is absent, blank or the literal text "null".
        return ActiveStudySession(
            sessionId = root.getString("sessionId"),
            source = root.getString("source"),
            wordbookId = root.getString("wordbookId"),
            targetDate = root.optString("targetDate").ifBlank { null }.takeUnless { it == "null" },
            localDate = root.getString("localDate"),
            index = root.optInt("index", 0),
            cards = List(cards.length()) { index ->
                val card = cards.getJSONObject(index)
                ActiveStudySessionCard(
                    wordId = card.getInt("wordId"),
                    type = card.getString("type"),
                )
            },
            answers = root.optInt("answers", 0),
            correct = root.optInt("correct", 0),
            wrong = root.optInt("wrong", 0),
            newWords = root.optInt("newWords", 0),
            reviews = root.optInt("reviews", 0),
            retries = root.optInt("retries", 0),
            free = root.optInt("free", 0),
            questionOptions = root.optJSONArray("questionOptions")?.let { array ->
                List(array.length()) { index -> array.getString(index) }
            }.orEmpty(),
        )
    }

    // The string names are the keys on disk. Renaming one leaves the old value unread, so that
    // setting falls back to its default.
    private object Keys {
        val dailyNewTarget = intPreferencesKey("daily_new_target")
        val dailyReviewTarget = intPreferencesKey("daily_review_target")
        val autoplay = booleanPreferencesKey("autoplay_pronunciation")
        val reminderEnabled = booleanPreferencesKey("reminder_enabled")
        val reminderTime = stringPreferencesKey("reminder_time")
        val wordbookId = stringPreferencesKey("wordbook_id")
        val pronunciationRate = floatPreferencesKey("pronunciation_rate")
        val pronunciationPitch = floatPreferencesKey("pronunciation_pitch")
        val wrongSpellingMode = stringPreferencesKey("wrong_spelling_mode")
        val themeMode = stringPreferencesKey("theme_mode")
        val customBackgroundUri = stringPreferencesKey("custom_background_uri")
        val customBackgroundOpacity = floatPreferencesKey("custom_background_opacity")
        val aiRemoteEnabled = booleanPreferencesKey("ai_remote_enabled")
        val aiProvider = stringPreferencesKey("ai_provider")
        val aiBaseUrl = stringPreferencesKey("ai_base_url")
        val aiModel = stringPreferencesKey("ai_model")
        val aiPersona = stringPreferencesKey("ai_persona")
        val activeStudySession = stringPreferencesKey("active_study_session")
        val backupFirstSeenAt = longPreferencesKey("backup_first_seen_at")
        val lastSuccessfulBackupAt = longPreferencesKey("last_successful_backup_at")
        val exportReminderDismissed = booleanPreferencesKey("export_reminder_dismissed")
        val correctFeedbackMs = intPreferencesKey("correct_feedback_ms")
        val manualContinueCorrect = booleanPreferencesKey("manual_continue_correct")
    }
}
