/*
 * Round-trips the preference-backed stores: study settings with their range and value checks,
 * backup status, the saved active study session, encrypted credential stores for the AI key and
 * the cloud session, and AI chat history. A keystore replacement is installed before each test so
 * the credential stores can encrypt. Reading through a second store instance shows that values
 * reach storage and do not just sit in memory.
 */
package io.torvoza.app.data.settings

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.torvoza.app.data.repository.ActiveStudySession
import io.torvoza.app.data.repository.ActiveStudySessionCard
import io.torvoza.stubs.AndroidKeyStoreStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The plain Application keeps these stores apart from the app's start-up.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsStoresTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun installKeystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun settingsBackupStatusAndActiveSessionRoundTrip() = runBlocking {
        val store = SettingsStore(context)
        assertEquals(TorvoZaSettings(), store.settings.first())
        // Several values below are out of range or unknown and are stored corrected, as the
        // expected settings show.
        store.setDailyNewTarget(2)
        store.setDailyReviewTarget(30)
        store.setReminder(false, "07:30")
        store.setWordbookId("own-1")
        store.setPronunciation(3f, 0.8f)
        // An unknown mode name is stored as the repeated-spelling mode.
        store.setWrongSpellingMode("bogus")
        store.setThemeMode("dark")
        store.setCustomBackgroundUri("content://bg")
        store.setCustomBackgroundOpacity(0.5f)
        // The base URL and the model name are saved with their surrounding spaces trimmed.
        store.setAiConfiguration(true, "qwen", " https://x.test ", " m ")
        store.setAiPersona(AiPersonas.EXAM)
        store.setCorrectFeedbackMs(9_000)
        store.setManualContinueCorrect(true)
        store.setAutoplay(true)
        // Worked corrections: a new-word target of 2 is raised to 5, a rate of 3 is capped at 2,
        // and a feedback delay of 9000 ms is capped at 5000.
        val expected = TorvoZaSettings(
            dailyNewTarget = 5, dailyReviewTarget = 30, autoplayPronunciation = true, reminderEnabled = false,
            reminderTime = "07:30", wordbookId = "own-1", pronunciationRate = 2f, pronunciationPitch = 0.8f,
            wrongSpellingMode = WrongSpellingModes.REPEATED, themeMode = "dark", customBackgroundUri = "content://bg",
            customBackgroundOpacity = 0.5f, aiRemoteEnabled = true, aiProvider = "qwen", aiBaseUrl = "https://x.test",
            aiModel = "m", aiPersona = AiPersonas.EXAM, correctFeedbackMs = 5_000, manualContinueCorrect = true,
        )
        assertEquals(expected, store.settings.first())

        store.initializeBackupStatus(100L)
        // The second call does not overwrite the first-seen time, which stays at 100.
        store.initializeBackupStatus(200L)
        store.dismissExportReminder()
        assertEquals(BackupStatus(firstSeenAt = 100L, exportReminderDismissed = true), store.backupStatus.first())
        store.recordSuccessfulBackup(300L)
        assertEquals(300L, store.backupStatus.first().lastSuccessfulBackupAt)

        val session = ActiveStudySession(
            "s", "home", "own-1", null, "2026-03-01", 2,
            listOf(ActiveStudySessionCard(4, "NEW"), ActiveStudySessionCard(7, "RETRY")),
            answers = 2, correct = 1, wrong = 1, newWords = 1, retries = 1, questionOptions = listOf("a", "b", "c", "d"),
        )
        store.saveActiveStudySession(session)
        // A fresh store instance reads back the same session, so it was written to storage.
        assertEquals(session, SettingsStore(context).activeStudySession())
        store.replaceSettings(TorvoZaSettings())
        // Replacing the settings also clears the saved active session.
        assertNull(store.activeStudySession())
        assertEquals(TorvoZaSettings(), store.settings.first())
    }

    @Test
    fun credentialStoresKeepAndForgetSecrets() {
        val ai = AiCredentialStore(context)
        assertFalse(ai.hasApiKey())
        ai.setApiKey("sk-123")
        assertEquals("sk-123", AiCredentialStore(context).apiKey())
        val stored = context.getSharedPreferences("torvoza_ai_credentials", Context.MODE_PRIVATE).all.values
        // The raw key text appears in no stored preference value, yet a new store reads it back.
        assertFalse(stored.any { it.toString().contains("sk-123") })
        // Setting null removes the key.
        ai.setApiKey(null)
        assertFalse(ai.hasApiKey())

        val cloud = CloudCredentialStore(context)
        // The expiry is in epoch seconds, one hour ahead of now.
        val session = CloudSession("ann", "token-1", System.currentTimeMillis() / 1000L + 3_600L)
        cloud.saveSession(session)
        assertEquals(session, CloudCredentialStore(context).session())
        cloud.clearSession()
        assertNull(cloud.session())
    }

    @Test
    fun chatHistoryListsNewestFirstAndDeletes() {
        val history = AiChatHistoryStore(context)
        val older = StoredAiChatSession("a", "first", 10L, listOf(StoredAiChatMessage(true, "hi"), StoredAiChatMessage(false, "hello")))
        history.save(older)
        history.save(StoredAiChatSession("b", "second", 20L, emptyList()))
        history.save(older.copy(title = "again", updatedAt = 30L))
        // Saving "a" again replaces it instead of adding a copy, and its newer update time of 30
        // puts it ahead of "b" at 20.
        assertEquals(listOf("a", "b"), AiChatHistoryStore(context).sessions().map { it.id })
        assertEquals(older.copy(title = "again", updatedAt = 30L), history.session("a"))
        history.delete("a")
        assertEquals(listOf("b"), history.sessions().map { it.id })
        // After deletion the session is gone from both the list and a lookup by id.
        assertNull(history.session("a"))
    }
}
