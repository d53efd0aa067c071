package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.db.ArchivedWrongWord
import io.torvoza.app.data.db.LearningFlaggedWord
import io.torvoza.app.data.db.StudyCounts
import io.torvoza.app.data.db.WordWithWrong
import io.torvoza.app.data.db.WordbookSummary
import io.torvoza.app.data.repository.StatisticsSnapshot
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.data.settings.BackupUsage
import io.torvoza.app.data.settings.TorvoZaSettings
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.widget.ProgressWidgetUpdater
import java.time.YearMonth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// Holds the state flows and the refresh routine that loads settings, counts,
// word lists and statistics.
// Members used here but declared elsewhere in the class:
//   fun checkForUpdate(force: Boolean = true, silent: Boolean = false)
//   fun refreshStatistics(allWordbooks: Boolean, month: YearMonth)
//   fun fail(error: Throwable)
class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = TorvoZaRepository(application)
    private val _backupUsage = MutableStateFlow<BackupUsage?>(null)
    private val _settings = MutableStateFlow(TorvoZaSettings())
    val settings: StateFlow<TorvoZaSettings> = _settings.asStateFlow()
    private val _today = MutableStateFlow(StudyCounts())
    private val _week = MutableStateFlow(StudyCounts())
    private val _month = MutableStateFlow(StatisticsSnapshot())
    val month: StateFlow<StatisticsSnapshot> = _month.asStateFlow()
    private val _wrongWords = MutableStateFlow<List<WordWithWrong>>(emptyList())
    private val _allWrongWords = MutableStateFlow<List<WordWithWrong>>(emptyList())
    private val _archivedWrongWords = MutableStateFlow<List<ArchivedWrongWord>>(emptyList())
    private val _archivedLearningWords = MutableStateFlow<List<LearningFlaggedWord>>(emptyList())
    val archivedLearningWords: StateFlow<List<LearningFlaggedWord>> = _archivedLearningWords.asStateFlow()
    private val _uncertainLearningWords = MutableStateFlow<List<LearningFlaggedWord>>(emptyList())
    val uncertainLearningWords: StateFlow<List<LearningFlaggedWord>> = _uncertainLearningWords.asStateFlow()
    private val _wordbooks = MutableStateFlow<List<WordbookSummary>>(emptyList())
    private val _eventCount = MutableStateFlow(0)
    val eventCount: StateFlow<Int> = _eventCount.asStateFlow()

    fun refresh() {
        // Each call starts its own coroutine in viewModelScope, so two quick refreshes can run
        // together and whichever assignment lands last wins; both are cancelled when the ViewModel
        // is cleared.
        viewModelScope.launch {
            try {
                // Settings load first because their wordbookId scopes the counts, month statistics
                // and wrong-word list below; a null or changed id flows straight into those
                // queries.
                val settings = repository.currentSettings()
                _settings.value = settings
                val wordbookId = settings.wordbookId
                _today.value = repository.todayCounts(wordbookId)
                _week.value = repository.weekCounts(wordbookId)
                _month.value = repository.monthStatistics(wordbookId, YearMonth.now())
                _wrongWords.value = repository.unresolvedWrong(wordbookId)
                // From here the queries ignore wordbookId and cover every wordbook.
                _allWrongWords.value = repository.allUnresolvedWrong()
                _archivedWrongWords.value = repository.allArchivedWrong()
                _wordbooks.value = repository.allWordbooks()
                _archivedLearningWords.value = repository.archivedLearningWords()
                _uncertainLearningWords.value = repository.uncertainLearningWords()
                _eventCount.value = repository.eventCount()
                _backupUsage.value = repository.backupUsage()
                val currentMonth = YearMonth.now()
                // The first argument is allWordbooks, passed as false here.
                refreshStatistics(false, currentMonth)
                // Reached only after every load succeeded; the count logged is the value just
                // assigned.
                DiagnosticLogStore.record("HOME_READY", "events=${_eventCount.value}")
                ProgressWidgetUpdater.updateAll(getApplication())
            } catch (error: Exception) {
                // Any failure stops the remaining steps, so flows assigned before it keep their
                // new values while later ones keep the previous load's; the log entry and widget
                // update are skipped.
                fail(error)
            }
        }
    }
}
