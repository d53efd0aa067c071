package io.torvoza.app.data.repository

/**
 * What an incremental import of an old backup added to the existing data.
 */
data class LegacyImportResult(
    val wordbooksImported: Int,
    val wordsImported: Int,
    val wrongStatesImported: Int,
    val settingsImported: Boolean,
    val ignoredSections: List<String>,
)
