package io.torvoza.app

import io.torvoza.app.data.db.StudyCounts

/**
 * Week boundaries are decided by the repository, not by this function.
 */
internal suspend fun TorvoZaViewModel.loadWeekCounts(): StudyCounts? = repository.allWordbooksWeekCounts()
