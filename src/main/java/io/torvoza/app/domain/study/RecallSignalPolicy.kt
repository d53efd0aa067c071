package io.torvoza.app.domain.study

object RecallSignalPolicy {
    const val STRONG_WITHIN_MS = 3_000L

    /**
     * A wrong answer is missed whatever its time; a correct one is strong up to 3 seconds of
     * visible time and hesitant after that.
     */
    fun classify(correct: Boolean, responseTimeMs: Long): RecallSignal = when {
        !correct -> RecallSignal.MISSED
        responseTimeMs <= STRONG_WITHIN_MS -> RecallSignal.STRONG
        else -> RecallSignal.HESITANT
    }
}
