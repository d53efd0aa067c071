package io.torvoza.app.data.migration

import io.torvoza.app.data.backup.objects
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the backup file of the old version: one JSON object with
 * - wordbooks: [{id, name, words: [{word, meaning, phonetic?, example?}]}] (required),
 * - wrongWords: [{wordbookId, word, wrongCount, firstWrongAt?, lastWrongAt}] (optional),
 * - settings: {dailyNewTarget?, dailyReviewTarget?, autoplayPronunciation?, themeMode?} (optional),
 * - exportedAt (optional), and the old sessions, statistics and logs, which are not imported.
 */
object LegacyBackupCodec {
    private val IGNORED_SECTIONS = listOf("sessions", "statistics", "logs")

    fun decode(raw: String): LegacyBackupData {
        val root = JSONObject(raw)
        require(root.optString("schema") != "torvoza-native-backup") { "这是 Native 备份，请使用恢复备份" }
        val wordbookArray = requireNotNull(root.optJSONArray("wordbooks")) { "不是旧版 TorvoZa 备份" }
        val wordbooks = wordbookArray.objects { book ->
            LegacyWordbook(
                id = book.getString("id"),
                name = book.getString("name"),
                words = (book.optJSONArray("words") ?: JSONArray()).objects { word ->
                    LegacyWord(
                        word = word.getString("word"),
                        meaning = word.getString("meaning"),
                        phonetic = word.optString("phonetic").takeIf(String::isNotBlank),
                        example = word.optString("example").takeIf(String::isNotBlank),
                    )
                },
            )
        }
        require(wordbooks.all { it.id.isNotBlank() && it.name.isNotBlank() }) { "旧版备份包含空词书" }
        require(wordbooks.map { it.id }.toSet().size == wordbooks.size) { "旧版备份的词书身份重复" }
        require(wordbooks.all { book -> book.words.all { it.word.isNotBlank() && it.meaning.isNotBlank() } }) { "旧版备份包含无效词条" }
        val wrongWords = (root.optJSONArray("wrongWords") ?: JSONArray()).objects { wrong ->
            val lastWrongAt = wrong.optLong("lastWrongAt", 0L)
            LegacyWrongWord(
                wordbookId = wrong.getString("wordbookId"),
                word = wrong.getString("word"),
                wrongCount = wrong.optInt("wrongCount", 1).coerceAtLeast(1),
                firstWrongAt = wrong.optLong("firstWrongAt", lastWrongAt),
                lastWrongAt = lastWrongAt,
            )
        }
        val settings = root.optJSONObject("settings") ?: JSONObject()
        return LegacyBackupData(
            exportedAt = root.optLong("exportedAt", 0L),
            settings = LegacyBackupSettings(
                dailyNewTarget = if (settings.has("dailyNewTarget")) settings.getInt("dailyNewTarget") else null,
                dailyReviewTarget = if (settings.has("dailyReviewTarget")) settings.getInt("dailyReviewTarget") else null,
                autoplayPronunciation = if (settings.has("autoplayPronunciation")) settings.getBoolean("autoplayPronunciation") else null,
                themeMode = settings.optString("themeMode").takeIf(String::isNotBlank),
            ),
            wordbooks = wordbooks,
            wrongWords = wrongWords,
            ignoredSections = IGNORED_SECTIONS.filter(root::has),
        )
    }

    /**
     * Runs the full decode, so a preview fails on exactly the files an import would reject.
     */
    fun preview(raw: String): LegacyBackupPreview {
        val data = decode(raw)
        return LegacyBackupPreview(
            wordbooks = data.wordbooks.size,
            words = data.wordbooks.sumOf { it.words.size },
            wrongWords = data.wrongWords.size,
            hasSettings = data.settings.present,
            ignoredSections = data.ignoredSections,
        )
    }
}
