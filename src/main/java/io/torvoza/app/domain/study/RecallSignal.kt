package io.torvoza.app.domain.study

/**
 * How well one answer was recalled: quickly and correctly, correctly after hesitating, or not at all.
 */
enum class RecallSignal { STRONG, HESITANT, MISSED }
