package io.torvoza.app

import io.torvoza.app.data.db.StudyCounts

/**
 * The result may be null; callers must cope with missing counts.
 */
internal suspend fun TorvoZaViewModel.loadTodayCounts(): StudyCounts? = repository.allWordbooksTodayCounts()
