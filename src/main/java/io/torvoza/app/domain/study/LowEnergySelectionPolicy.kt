package io.torvoza.app.domain.study

import io.torvoza.app.data.db.WordEntity

object LowEnergySelectionPolicy {
    const val MAX_WORDS = 3

    /**
     * At most three words, unresolved wrong words before due reviews, never a new word. Each list
     * starts further along with every earlier low-energy session, so repeats show other words.
     */
    fun select(
        unresolvedWrong: List<WordEntity>,
        dueReview: List<WordEntity>,
        limit: Int = MAX_WORDS,
        previousLowEnergySessions: Int = 0,
    ): List<StudyCandidate> {
        val wrongIds = unresolvedWrong.map { it.wordId }.toSet()
        val wrong = unresolvedWrong.rotated(previousLowEnergySessions)
            .map { StudyCandidate(it, StudyCandidateType.RETRY) }
        val review = dueReview.filterNot { it.wordId in wrongIds }
            .rotated(previousLowEnergySessions)
            .map { StudyCandidate(it, StudyCandidateType.REVIEW) }
        return (wrong + review).take(limit.coerceIn(0, MAX_WORDS))
    }

    private fun <T> List<T>.rotated(by: Int): List<T> =
        if (isEmpty()) this else (by.coerceAtLeast(0) % size).let { drop(it) + take(it) }
}
