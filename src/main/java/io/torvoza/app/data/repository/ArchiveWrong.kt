package io.torvoza.app.data.repository

import androidx.room.withTransaction
import kotlinx.coroutines.withContext

internal suspend fun TorvoZaRepository.archiveWrong(reason: String, wordbookId: String, wordId: Int) = withContext(ioDispatcher) {
    // Any other reason throws IllegalArgumentException before the transaction opens.
    require(reason == "MASTERED" || reason == "TOO_EASY")
    database.withTransaction {
        archiveWrongInTransaction(wordbookId, wordId, reason)
    }
}
