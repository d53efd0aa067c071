package io.torvoza.app.data.settings

/**
 * Every field has a default, so TorvoZaSettings() yields the starting settings. wrongSpellingMode
 * is a plain String, and nothing here limits it to WrongSpellingModes.all.
 */
data class TorvoZaSettings(
    val dailyNewTarget: Int = 20,
    val dailyReviewTarget: Int = 10,
    val autoplayPronunciation: Boolean = false,
    val reminderEnabled: Boolean = true,
    val reminderTime: String = "20:00",
    val wordbookId: String = "builtin-cet4",
    val pronunciationRate: Float = 1f,
    val pronunciationPitch: Float = 1f,
    val wrongSpellingMode: String = WrongSpellingModes.REPEATED,
    val themeMode: String = "light",
    val customBackgroundUri: String? = null,
    val customBackgroundOpacity: Float = 0.28f,
    val aiRemoteEnabled: Boolean = false,
    val aiProvider: String = "local",
    val aiBaseUrl: String = "",
    val aiModel: String = "",
    val aiPersona: String = "concise",
    val correctFeedbackMs: Int = 1_000,
    val manualContinueCorrect: Boolean = false
)
