package io.torvoza.app.data.repository

import io.torvoza.app.data.db.StudyCounts
import io.torvoza.app.data.db.TorvoZaDao
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TorvoZaRepository(
    private val dao: TorvoZaDao,
) {
    suspend fun allWordbooksStatistics(
        start: LocalDate,
        endExclusive: LocalDate,
    ): StatisticsSnapshot = withContext(Dispatchers.IO) {
        val zone = ZoneId.systemDefault()
        val events = eventsBetween(start, endExclusive)
        // Events are bucketed by their local date in the system zone. The sorted map orders days
        // ascending, and days without events get no entry.
        val days = events
            .groupBy { Instant.ofEpochMilli(it.answeredAt).atZone(zone).toLocalDate() }
            .toSortedMap()
            .map { (date, items) -> daySummary(date, items) }
        StatisticsSnapshot(counts = aggregateCounts(events, zone), days = days)
    }

    suspend fun allWordbooksMonthStatistics(month: YearMonth): StatisticsSnapshot {
        val start = month.atDay(1)
        // The end is the first day of the next month, exclusive. For example, March covers 1 March
        // up to 1 April.
        val endExclusive = month.plusMonths(1).atDay(1)
        return allWordbooksStatistics(start, endExclusive)
    }

    suspend fun allWordbooksTodayCounts(): StudyCounts {
        return allWordbooksStatistics(LocalDate.now(), LocalDate.now().plusDays(1)).counts
    }

    suspend fun allWordbooksWeekCounts(): StudyCounts {
        // Seven-day window that ends today: minusDays(6) through plusDays(1) exclusive, so 7
        // calendar days including today.
        return allWordbooksStatistics(LocalDate.now().minusDays(6), LocalDate.now().plusDays(1)).counts
    }

    suspend fun allTimeCounts(wordbookId: String? = null): StudyCounts = withContext(Dispatchers.IO) {
        val zone = ZoneId.systemDefault()
        // A null wordbookId counts every wordbook.
        val events = dao.allStudyEventsForBackup().filter { wordbookId == null || it.wordbookId == wordbookId }
        aggregateCounts(events, zone)
    }

    suspend fun statistics(
        wordbookId: String,
        start: LocalDate,
        endExclusive: LocalDate,
    ): StatisticsSnapshot = withContext(Dispatchers.IO) {
        val zone = ZoneId.systemDefault()
        val events = eventsBetween(start, endExclusive).filter { it.wordbookId == wordbookId }
        val days = events
            .groupBy { Instant.ofEpochMilli(it.answeredAt).atZone(zone).toLocalDate() }
            .toSortedMap()
            .map { (date, items) -> daySummary(date, items) }
        StatisticsSnapshot(counts = aggregateCounts(events, zone), days = days)
    }

}
