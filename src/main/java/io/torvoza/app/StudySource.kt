/*
 * Values are plain lowercase strings, hyphenated where a name has two words, and no two constants
 * share a value.
 */
package io.torvoza.app

/** Centralized source constants for app-origin study sessions. */
object StudySource {
    const val HOME = "home"
    const val HOME_REVIEW = "home-review"
    const val HOME_NEW = "home-new"
    const val LOW_ENERGY = "low-energy"
    const val UNCERTAIN = "uncertain"
    const val FREE = "free"
    const val WRONG = "wrong"
    const val WORDBOOKS = "wordbooks"
    const val STATISTICS = "statistics"
}
