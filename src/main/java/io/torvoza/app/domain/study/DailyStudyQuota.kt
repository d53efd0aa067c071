package io.torvoza.app.domain.study

/**
 * What is left of today's review and new-word targets.
 */
data class DailyStudyQuota(
    val review: Int,
    val new: Int,
) {
    companion object {
        // Target minus what was answered today, never below 0.
        fun remaining(reviewTarget: Int, newTarget: Int, reviewDone: Int, newDone: Int): DailyStudyQuota =
            DailyStudyQuota(
                review = (reviewTarget - reviewDone).coerceAtLeast(0),
                new = (newTarget - newDone).coerceAtLeast(0),
            )
    }
}
