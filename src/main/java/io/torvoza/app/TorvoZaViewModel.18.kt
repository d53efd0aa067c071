package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.backup.BackupPreview
import io.torvoza.app.data.importer.ParsedWordbook
import io.torvoza.app.data.migration.LegacyBackupPreview
import io.torvoza.app.data.repository.AnswerAttempt
import io.torvoza.app.data.repository.AnswerCommitResult
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.domain.study.StudyCandidateType
import io.torvoza.app.domain.study.StudyQuestion
import java.time.LocalDate
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Requires the application to be a TorvoZaApplication. Any other type throws
     * ClassCastException.
     */
    private val container: ServiceLocator = (application as TorvoZaApplication).container
    private val repository: TorvoZaRepository = container.repository
    private val _study = MutableStateFlow(StudyUiState())
    private val _importPreview = MutableStateFlow<ParsedWordbook?>(null)
    private val _notice = MutableStateFlow<String?>(null)
    private val _backupPreview = MutableStateFlow<BackupPreview?>(null)
    private val _legacyBackupPreview = MutableStateFlow<LegacyBackupPreview?>(null)
    private var pendingBackupRaw: String? = null
    private var pendingLegacyBackupRaw: String? = null
    private var currentAttempt: AnswerAttempt? = null
    private var currentCommit: Deferred<AnswerCommitResult>? = null
    private var currentAttemptRecorded: Boolean = false
    private var currentResponseTimeMs: Long? = null

    fun confirmImportAndUse() {
        val preview = _importPreview.value ?: return
        if (!preview.canImport) { _notice.value = "请先修复导入文件中的错误"; return }
        viewModelScope.launch {
            try {
                val id = repository.importWordbook(preview.name, preview.entries)
                // The new wordbook is selected by the id returned from the import.
                repository.switchWordbook(id)
                _importPreview.value = null
                _notice.value = "已导入并切换到《${preview.name}》"
                refresh()
            } catch (e: Exception) { _notice.value = e.message ?: "导入失败"; fail(e) }
        }
    }

    suspend fun createBackup(): String = repository.createBackup()

    /** 只检查备份并暂存原文，等待用户确认后再恢复。 */
    fun prepareBackupRestore(raw: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val preview = repository.inspectBackup(raw)
                // The raw text is stored only after inspection succeeds, so confirming can never
                // restore a backup that failed the check.
                pendingBackupRaw = raw
                _backupPreview.value = preview
            } catch (e: Exception) { _notice.value = e.message ?: "备份文件无效"; fail(e) }
        }
    }

    fun cancelBackupRestore() { pendingBackupRaw = null; _backupPreview.value = null }

    fun confirmBackupRestore() {
        // Does nothing unless a checked backup is pending.
        val raw = pendingBackupRaw ?: return
        viewModelScope.launch {
            try {
                repository.restoreBackup(raw)
                // The pending text is cleared only after a successful restore. On failure it
                // stays, so the user can confirm again.
                pendingBackupRaw = null
                _backupPreview.value = null
                _notice.value = "备份恢复完成；提醒已保持关闭，请按需重新开启"
                refresh()
            } catch (e: Exception) { _notice.value = e.message ?: "恢复失败，原数据未被替换"; fail(e) }
        }
    }

    fun prepareLegacyBackupImport(raw: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val preview = repository.inspectLegacyBackup(raw)
                pendingLegacyBackupRaw = raw
                _legacyBackupPreview.value = preview
                // A successful inspection clears any earlier error notice.
                _notice.value = null
            } catch (e: Exception) { _notice.value = e.message ?: "旧版备份文件无效"; fail(e) }
        }
    }

    fun cancelLegacyBackupImport() { pendingLegacyBackupRaw = null; _legacyBackupPreview.value = null }

    fun confirmLegacyBackupImport() {
        val raw = pendingLegacyBackupRaw ?: return
        viewModelScope.launch {
            try {
                val result = repository.importLegacyBackup(raw)
                pendingLegacyBackupRaw = null
                _legacyBackupPreview.value = null
                _notice.value = "旧版数据已增量导入：${result.wordbooksImported} 本词书、${result.wordsImported} 个词、${result.wrongStatesImported} 个错题；旧会话/统计/运行日志未导入"
                DiagnosticLogStore.record("LEGACY_IMPORT", "books=${result.wordbooksImported} words=${result.wordsImported} wrong=${result.wrongStatesImported} settings=${result.settingsImported} ignored=${result.ignoredSections.joinToString(",")}")
                refresh()
            } catch (e: Exception) { _notice.value = e.message ?: "旧版数据导入失败，现有 Native 数据未被删除"; fail(e) }
        }
    }

    /**
     * The default response time is evaluated when this method is called, so it measures from when
     * the question was shown until the answer.
     */
    private fun beginCommit(question: StudyQuestion, correct: Boolean, responseTimeMs: Long? = responseTimeSinceQuestionShown()) {
        // A low-energy session overrides the question's candidate type, so every answer in it is
        // recorded as "low_energy_review".
        val mode = if (_study.value.source == "low-energy") "low_energy_review" else when (question.candidateType) {
            StudyCandidateType.NEW -> "new_word"
            StudyCandidateType.REVIEW -> "scheduled_review"
            StudyCandidateType.RETRY -> "wrong_review"
            StudyCandidateType.FREE -> "free_study"
            StudyCandidateType.UNCERTAIN -> "uncertain_review"
        }
        val attempt = AnswerAttempt(question.attemptId, question.word, question.candidateType, correct, mode, System.currentTimeMillis(), LocalDate.now().toString())
        currentAttempt = attempt
        // The recorded flag is reset for each new attempt so it never carries over from the
        // previous question.
        currentAttemptRecorded = false
        currentResponseTimeMs = responseTimeMs
        // The commit runs on the IO dispatcher and is kept as a Deferred, so its result can be
        // awaited after this method has returned.
        currentCommit = viewModelScope.async(Dispatchers.IO) {
            val started = System.nanoTime(); val result = repository.commitAnswer(attempt)
            // nanoTime is monotonic, so wall-clock changes do not distort the duration. Integer
            // division truncates, so 2_500_000 ns gives 2 ms.
            val durationMs = (System.nanoTime() - started) / 1_000_000L
            DiagnosticLogStore.record("ANSWER_COMMIT_END", "attemptId=${attempt.attemptId} durationMs=$durationMs"); result
        }
        DiagnosticLogStore.record("ANSWER_COMMIT_START", "attemptId=${attempt.attemptId}")
    }

}
