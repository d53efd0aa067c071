package io.torvoza.app.data.migration

/**
 * What an old backup adds to the current data, shown before the incremental import.
 * ignoredSections names the old sections that are present but not imported.
 */
data class LegacyBackupPreview(
    val wordbooks: Int,
    val words: Int,
    val wrongWords: Int,
    val hasSettings: Boolean,
    val ignoredSections: List<String>,
)
