/*
 * Pairs a word's spelling with its meaning.
 */
package io.torvoza.app.domain.study

data class StudyRecallWord(val spelling: String, val meaning: String)
