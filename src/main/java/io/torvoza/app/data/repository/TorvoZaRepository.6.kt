package io.torvoza.app.data.repository

import io.torvoza.app.data.db.LearningFlaggedWord
import io.torvoza.app.data.db.StudyCounts
import io.torvoza.app.data.db.WordLearningFact
import io.torvoza.app.data.db.TorvoZaDao
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TorvoZaRepository(
    private val dao: TorvoZaDao,
) {
    suspend fun uncertainLearningWords(): List<LearningFlaggedWord> = withContext(Dispatchers.IO) {
        // Keep only the first row per trimmed, lowercased spelling.
        dao.uncertainLearningWords()
            .distinctBy { it.spelling.trim().lowercase(Locale.ROOT) }
    }

    /** Count of uncertain learning words, in the given wordbook or else the current one. */
    suspend fun uncertainLearningCount(wordbookId: String? = null): Int = withContext(Dispatchers.IO) {
        val targetWordbookId = wordbookId ?: currentSettings().wordbookId
        dao.uncertainLearningCount(targetWordbookId)
    }

    /** Recent learned word facts; the limit is clamped to 1..500. */
    suspend fun recentLearnedWordFacts(limit: Int = 200): List<WordLearningFact> = withContext(Dispatchers.IO) {
        dao.recentWordLearningFacts(limit.coerceIn(1, 500))
    }
    /**
     * Clamped like recentLearnedWordFacts: 0 or a negative limit gives 1, and 1000 gives 500.
     */
    suspend fun recentWrongAnswerFacts(limit: Int = 200): List<WordLearningFact> = withContext(Dispatchers.IO) {
        dao.recentWrongAnswerFacts(limit.coerceIn(1, 500))
    }

    suspend fun todayCounts(wordbookId: String? = null): StudyCounts {
        val targetWordbookId = wordbookId ?: currentSettings().wordbookId
        // The end bound is tomorrow, so only today is counted.
        return statistics(targetWordbookId, LocalDate.now(), LocalDate.now().plusDays(1)).counts
    }

    suspend fun weekCounts(wordbookId: String? = null): StudyCounts {
        val targetWordbookId = wordbookId ?: currentSettings().wordbookId
        // Seven days counting today: on the 10th this starts on the 4th and uses the 11th as the
        // end bound.
        return statistics(targetWordbookId, LocalDate.now().minusDays(6), LocalDate.now().plusDays(1)).counts
    }

    suspend fun monthStatistics(wordbookId: String? = null, month: YearMonth = YearMonth.now()): StatisticsSnapshot {
        val targetWordbookId = wordbookId ?: currentSettings().wordbookId
        // Runs from the first of the month to the first of the next, so December's end bound falls
        // in the following year.
        return statistics(targetWordbookId, month.atDay(1), month.plusMonths(1).atDay(1))
    }
}
