/*
 * Defines the three string values a wrong-spelling mode may take.
 */
package io.torvoza.app.data.settings

object WrongSpellingModes {
    const val ALWAYS = "always"
    const val REPEATED = "repeated"
    const val OFF = "off"

    /**
     * Holds all three values, for membership checks on stored settings.
     */
    val all = setOf(ALWAYS, REPEATED, OFF)
}
