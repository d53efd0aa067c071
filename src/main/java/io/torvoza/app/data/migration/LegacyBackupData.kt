package io.torvoza.app.data.migration

import io.torvoza.app.data.settings.TorvoZaSettings

/**
 * The parts of an old backup that are imported: custom wordbooks with their words, wrong words and
 * some settings. Old sessions, statistics and logs are only named in ignoredSections.
 */
data class LegacyBackupData(
    val exportedAt: Long,
    val settings: LegacyBackupSettings,
    val wordbooks: List<LegacyWordbook>,
    val wrongWords: List<LegacyWrongWord>,
    val ignoredSections: List<String>,
)

data class LegacyWordbook(
    val id: String,
    val name: String,
    val words: List<LegacyWord>,
)

data class LegacyWord(
    val word: String,
    val meaning: String,
    val phonetic: String? = null,
    val example: String? = null,
)

/**
 * Points at its word by the old wordbook id and the spelling, as the old format had no word ids.
 */
data class LegacyWrongWord(
    val wordbookId: String,
    val word: String,
    val wrongCount: Int,
    val firstWrongAt: Long,
    val lastWrongAt: Long,
)

/**
 * Only the settings the old version had; a missing one leaves the current value.
 */
data class LegacyBackupSettings(
    val dailyNewTarget: Int? = null,
    val dailyReviewTarget: Int? = null,
    val autoplayPronunciation: Boolean? = null,
    val themeMode: String? = null,
) {
    val present: Boolean
        get() = this != LegacyBackupSettings()

    fun overlayOn(current: TorvoZaSettings): TorvoZaSettings = current.copy(
        dailyNewTarget = dailyNewTarget ?: current.dailyNewTarget,
        dailyReviewTarget = dailyReviewTarget ?: current.dailyReviewTarget,
        autoplayPronunciation = autoplayPronunciation ?: current.autoplayPronunciation,
        themeMode = themeMode ?: current.themeMode,
    )
}
