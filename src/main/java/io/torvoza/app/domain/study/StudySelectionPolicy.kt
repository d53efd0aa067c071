package io.torvoza.app.domain.study

import io.torvoza.app.data.db.WordEntity

object StudySelectionPolicy {
    /**
     * Due reviews first, up to reviewLimit, then new words up to newLimit, each in the order given.
     * Excluded ids are skipped before the limits apply, and a word is never taken twice.
     */
    fun select(
        review: List<WordEntity>,
        new: List<WordEntity>,
        reviewLimit: Int,
        newLimit: Int,
        excludedWordIds: Set<Int> = emptySet(),
    ): List<StudyCandidate> {
        val reviews = review.filterNot { it.wordId in excludedWordIds }.take(reviewLimit.coerceAtLeast(0))
        val taken = excludedWordIds + reviews.map { it.wordId }
        val news = new.filterNot { it.wordId in taken }.take(newLimit.coerceAtLeast(0))
        return reviews.map { StudyCandidate(it, StudyCandidateType.REVIEW) } +
            news.map { StudyCandidate(it, StudyCandidateType.NEW) }
    }
}
