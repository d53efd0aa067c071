package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.importer.ParsedWordbook
import io.torvoza.app.data.repository.WordImportEntry
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.data.repository.WordbookExportData
import io.torvoza.app.domain.study.StudyEngine
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = TorvoZaRepository(
        AppDatabase.getInstance(application),
        DeviceStudyClock.zoneId(application)
    )
    private var engine: StudyEngine? = null
    private val _importPreview = MutableStateFlow<ParsedWordbook?>(null)
    private val _previousCrash = MutableStateFlow<String?>(null)
    private val _notice = MutableStateFlow<String?>(null)

    // 学习会话正在开始
    private var sessionStartRequested = false

    // 学习会话正在退出
    private var studyExiting = false

    fun addWord(wordbookId: String, word: String, meaning: String) {
        // Unlike the wordbook actions below, failures here are caught and reported through _notice
        // rather than thrown.
        viewModelScope.launch {
            try {
                repository.addWord(wordbookId, WordImportEntry(word, meaning))
                _notice.value = "已添加 $word"
                // Only reached after a successful add, so a failed add leaves the data
                // unrefreshed.
                refresh()
            } catch (e: Exception) {
                // Falls back to a fixed text when the exception carries no message.
                _notice.value = e.message ?: "添加失败"
            }
        }
    }

    /**
     * Switches to the main thread so the session flags are read on the same thread that sets them.
     * Callers must catch the IllegalStateException thrown while a session is active, starting or
     * exiting.
     */
    suspend fun updateCustomWord(original: WordEntity, entry: WordImportEntry) = withContext(Dispatchers.Main.immediate) {
        // 学习进行中、正在开始或正在退出时都不允许修改词条
        if (engine != null || sessionStartRequested || studyExiting) throw IllegalStateException("请先结束当前学习，再修改词条")
        repository.updateWord(original, entry)
        _notice.value = "已保存 ${entry.word.trim()}"
        refresh()
    }

    suspend fun deleteCustomWord(original: WordEntity) = withContext(Dispatchers.Main.immediate) {
        // Uses the same guard as updateCustomWord, so deleting is blocked in the same session
        // states.
        if (engine != null || sessionStartRequested || studyExiting) throw IllegalStateException("请先结束当前学习，再修改词条")
        repository.deleteWord(original)
        _notice.value = "已删除 ${original.spelling}；历史学习记录仍保留"
        refresh()
    }

    fun renameWordbook(id: String, name: String) {
        viewModelScope.launch {
            repository.renameWordbook(id, name)
            refresh()
        }
    }

    fun setWordbookTaskEnabled(id: String, enabled: Boolean) {
        viewModelScope.launch {
            repository.setWordbookTaskEnabled(id, enabled)
            refresh()
        }
    }

    fun archiveWordbook(id: String) {
        viewModelScope.launch {
            repository.archiveWordbook(id)
            refresh()
        }
    }

    fun restoreWordbook(id: String) {
        viewModelScope.launch {
            repository.restoreWordbook(id)
            refresh()
        }
    }

    fun deleteWordbook(id: String) {
        viewModelScope.launch {
            repository.deleteWordbook(id)
            refresh()
        }
    }

    fun refreshStatistics(allWordbooks: Boolean, month: YearMonth) {
        viewModelScope.launch {
            // Passes the month as 1 to 12 (March gives 3), not as a zero-based index.
            refreshStatistics(allWordbooks, selectedStatsYear = month.year, selectedStatsMonth = month.monthValue)
        }
    }

    suspend fun importWordbook(name: String, entries: List<WordImportEntry>): String =
        repository.importWordbook(name, entries)

    suspend fun wordbookExportData(wordbookId: String): WordbookExportData =
        repository.exportWordbook(wordbookId)

    fun prepareImport(preview: ParsedWordbook) {
        _importPreview.value = preview
        // Clears any earlier notice so it isn't shown alongside the new preview.
        _notice.value = null
    }

    fun cancelImport() {
        _importPreview.value = null
    }

    fun dismissPreviousCrash() {
        _previousCrash.value = null
    }

    fun reportNotice(message: String) {
        _notice.value = message
    }

    fun clearNotice() {
        _notice.value = null
    }
}
