/*
 * Defines the app's navigation route strings, with study() building a concrete study route from
 * the STUDY pattern.
 */
package io.torvoza.app.ui

import android.net.Uri

internal object Routes {
    const val HOME = "home"
    const val STUDY = "study?source={source}&date={date}&wordbookId={wordbookId}"
    const val LOW_ENERGY = "low-energy"
    const val WRONG = "wrong"
    const val WRONG_ARCHIVE = "wrong/archive"
    const val AI_TUTOR = "ai-tutor"
    const val STATISTICS = "statistics"
    const val WORDBOOKS = "wordbooks"
    const val SETTINGS = "settings"
    const val SETTINGS_LEARNING = "settings/learning"
    const val SETTINGS_REMINDER = "settings/reminder"
    const val SETTINGS_AI = "settings/ai"
    const val SETTINGS_DATA = "settings/data"
    const val SETTINGS_CLOUD = "settings/cloud"
    const val SETTINGS_APPEARANCE = "settings/appearance"
    const val SETTINGS_ABOUT = "settings/about"

    val roots = setOf(HOME, WRONG, AI_TUTOR, SETTINGS)

    /**
     * A missing date or wordbookId becomes an empty parameter rather than being dropped, so the
     * URL always keeps all three keys; for example study("review") gives
     * study?source=review&date=&wordbookId=.
     */
    fun study(source: String, date: String? = null, wordbookId: String? = null): String =
        "study?source=${Uri.encode(source)}&date=${Uri.encode(date.orEmpty())}&wordbookId=${Uri.encode(wordbookId.orEmpty())}"
}
