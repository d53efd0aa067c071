/*
 * Pairs a spelling string with its meaning string as one immutable value.
 */
package io.torvoza.app

data class StudyAnswerBanner(
    val spelling: String,
    val meaning: String,
)
