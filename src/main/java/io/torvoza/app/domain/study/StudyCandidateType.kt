/*
 * Marks the kind of card being shown; NEW is the default.
 */
package io.torvoza.app.domain.study

enum class StudyCandidateType { NEW, REVIEW, RETRY, UNCERTAIN, FREE }
