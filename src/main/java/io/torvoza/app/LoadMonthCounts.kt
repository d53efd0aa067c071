package io.torvoza.app

import io.torvoza.app.data.db.StudyCounts
import java.time.YearMonth

/**
 * YearMonth.now() reads the system clock and default zone; only counts are kept.
 */
internal suspend fun TorvoZaViewModel.loadMonthCounts(): StudyCounts? =
    repository.allWordbooksMonthStatistics(YearMonth.now()).counts
