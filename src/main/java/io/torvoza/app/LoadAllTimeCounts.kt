package io.torvoza.app

import io.torvoza.app.data.db.StudyCounts

/**
 * Passes the nullable result through unchanged, so callers must handle null.
 */
internal suspend fun TorvoZaViewModel.loadAllTimeCounts(): StudyCounts? = repository.allTimeCounts()
