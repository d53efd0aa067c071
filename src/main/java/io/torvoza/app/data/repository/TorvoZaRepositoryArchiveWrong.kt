/*
 * Archives a word's wrong-answer state, then postpones its review by a number of days chosen from
 * the reason.
 */
package io.torvoza.app.data.repository

import java.time.LocalDate

internal suspend fun TorvoZaRepository.archiveWrongInTransaction(
    wordbookId: String,
    wordId: Int,
    reason: String,
) {
    val archivedCount = dao.archiveWrongState(
        wordbookId = wordbookId,
        wordId = wordId,
        reason = reason,
        archivedAt = System.currentTimeMillis(),
    )
    // Throws IllegalStateException unless exactly one row was archived, so the review date is left
    // unchanged.
    check(archivedCount == 1) { "错题状态不存在" }
    // TOO_EASY postpones review 30 days; any other reason postpones it 7.
    dao.postponeReviewUntil(
        wordbookId = wordbookId,
        wordId = wordId,
        reviewDueDate = LocalDate.now().plusDays(if (reason == "TOO_EASY") 30 else 7).toString(),
    )
}
