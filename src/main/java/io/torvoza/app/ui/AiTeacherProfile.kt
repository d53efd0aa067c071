package io.torvoza.app.ui

/**
 * Data class, so equality and hashCode compare persona, title and specialty together.
 */
internal data class AiTeacherProfile(
    val persona: String,
    val title: String,
    val specialty: String,
)
