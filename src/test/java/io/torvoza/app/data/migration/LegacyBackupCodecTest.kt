/*
 * Tests the codec that reads the older JSON backup format: `preview` counts what a file holds, and
 * `decode` turns it into wordbooks, words, wrong-word records and a settings fragment that can be
 * laid over current settings. Inputs it cannot accept make `preview` throw.
 */
package io.torvoza.app.data.migration

import io.torvoza.app.data.settings.TorvoZaSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LegacyBackupCodecTest {
    private val raw = """
        {"exportedAt": 1700000000000,
         "settings": {"dailyNewTarget": 35, "themeMode": "dark"},
         "wordbooks": [{"id": "b1", "name": "考研", "words": [
             {"word": "apple", "meaning": "苹果", "phonetic": "/ˈæpl/"}, {"word": "pear", "meaning": "梨", "example": ""}]},
           {"id": "b2", "name": "空"}],
         "wrongWords": [{"wordbookId": "b1", "word": "pear", "wrongCount": 2, "lastWrongAt": 1699990000000}],
         "sessions": [], "logs": []}
    """

    @Test
    fun previewAndDecodeReadTheOldSectionsAndOverlaySettings() {
        // The preview counts two books, two words across them and one wrong word, notes that
        // settings are present, and names the sections it does not read.
        assertEquals(LegacyBackupPreview(2, 2, 1, true, listOf("sessions", "logs")), LegacyBackupCodec.preview(raw))
        val data = LegacyBackupCodec.decode(raw)
        assertEquals(LegacyWord("apple", "苹果", "/ˈæpl/"), data.wordbooks[0].words[0])
        // An empty example reads back as the default, so the word equals one built with only
        // spelling and meaning.
        assertEquals(LegacyWord("pear", "梨"), data.wordbooks[0].words[1])
        // The record gives a single timestamp, and the decoded wrong word carries that value in
        // both time fields.
        assertEquals(LegacyWrongWord("b1", "pear", 2, 1699990000000, 1699990000000), data.wrongWords.single())
        val settings = data.settings.overlayOn(TorvoZaSettings(dailyReviewTarget = 12))
        // Only fields present in the old file replace current values: 35 and dark come from the
        // file, while the review target of 12 survives.
        assertEquals(listOf(35, 12, "dark"), listOf(settings.dailyNewTarget, settings.dailyReviewTarget, settings.themeMode))
        assertFalse(LegacyBackupCodec.preview("""{"wordbooks": []}""").hasSettings)
    }

    @Test
    fun refusesNativeBackupsAndBrokenWordbooks() {
        // Rejected in turn: a file marked with the native schema, a file without a wordbooks list,
        // two books sharing an id, and a word that is only blank.
        listOf(
            """{"schema": "torvoza-native-backup", "wordbooks": []}""",
            """{"words": []}""",
            """{"wordbooks": [{"id": "a", "name": "A"}, {"id": "a", "name": "B"}]}""",
            """{"wordbooks": [{"id": "a", "name": "A", "words": [{"word": " ", "meaning": "x"}]}]}""",
        ).forEach { file -> assertTrue(file, runCatching { LegacyBackupCodec.preview(file) }.isFailure) }
    }
}
