/*
 * Marks the word's wrong state resolved as corrected if one exists, and always moves its review to
 * tomorrow's ISO date.
 */
package io.torvoza.app.data.repository

import java.time.LocalDate

internal suspend fun TorvoZaRepository.resolveWrongWords(wordbookId: String, wordId: Int) {
    dao.wrongState(wordbookId, wordId)?.let {
        dao.upsertWrongState(it.copy(resolved = true, resolutionReason = "CORRECTED", resolvedAt = System.currentTimeMillis()))
    }
    dao.postponeReviewUntil(wordbookId, wordId, LocalDate.now().plusDays(1).toString())
}
