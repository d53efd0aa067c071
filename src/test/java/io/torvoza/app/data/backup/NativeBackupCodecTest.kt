/*
 * Round-trips a small backup through NativeBackupCodec. The encoded text previews with its
 * integrity check passing and the count of each part, and changing one meaning in the text makes
 * decoding refuse it.
 */
package io.torvoza.app.data.backup

import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.db.WordbookEntity
import io.torvoza.app.data.db.WrongStateEntity
import io.torvoza.app.data.settings.TorvoZaSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class NativeBackupCodecTest {
    @Test
    fun integrityCheckPassesTheExportAndRefusesATamperedOne() {
        val raw = NativeBackupCodec.encode(
            NativeBackup(
                exportedAt = 1L,
                settings = TorvoZaSettings(wordbookId = "b"),
                wordbooks = listOf(WordbookEntity("b", "Book", builtIn = false)),
                words = listOf(WordEntity("b", 1, "apple", null, "苹果", null)),
                studyEvents = emptyList(),
                reviewStates = emptyList(),
                wrongStates = listOf(WrongStateEntity("b", 1, 1, 1L, 1L, resolved = false)),
            ),
        )
        val preview = NativeBackupCodec.preview(raw)
        assertTrue(preview.integrityVerified)
        // The counts are one wordbook, one word, no study events and one unresolved wrong state.
        assertEquals(listOf(1, 1, 0, 1), listOf(preview.wordbooks, preview.words, preview.studyEvents, preview.unresolvedWrong))

        // The meaning is edited in the raw text without recomputing anything, so the stored
        // integrity data no longer matches.
        val tampered = raw.replace("苹果", "香蕉")
        val error = assertThrows(IllegalArgumentException::class.java) { NativeBackupCodec.decode(tampered) }
        assertTrue(error.message!!.contains("完整性校验失败"))
    }
}
