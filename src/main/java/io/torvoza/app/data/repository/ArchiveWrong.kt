/*
 * Archives one wrong-word entry on the I/O dispatcher within a single Room transaction.
 */
package io.torvoza.app.data.repository

import androidx.room.withTransaction
import kotlinx.coroutines.withContext

internal suspend fun TorvoZaRepository.archiveWrongInBackground(wordbookId: String, wordId: Int, reason: String) = withContext(ioDispatcher) {
    // Any other reason throws IllegalArgumentException before the transaction opens.
    require(reason == "MASTERED" || reason == "TOO_EASY")
    database.withTransaction {
        archiveWrongInTransaction(wordbookId, wordId, reason)
    }
}
