/*
 * Clears the six tables a backup covers and refills each one from the backup's lists; the caller
 * runs it inside a transaction.
 */
package io.torvoza.app.data.repository

import io.torvoza.app.data.backup.NativeBackup

internal class RestoreBackupTransaction(private val repository: TorvoZaRepository, private val backup: NativeBackup) {
    suspend operator fun invoke(): Unit = backup.run {
        val dao = repository.dao
        // Dependent state tables are cleared before words and wordbooks, and the inserts then
        // start with wordbooks.
        dao.clearWrongStates(); dao.clearLearningFlags(); dao.clearReviewStates(); dao.clearStudyEvents(); dao.clearWords(); dao.clearWordbooks()
        wordbooks.forEach { dao.insertWordbook(it) }; dao.insertWords(words); dao.insertStudyEvents(studyEvents); dao.insertReviewStates(reviewStates)
        dao.insertWrongStates(wrongStates); dao.insertLearningFlags(learningFlags)
    }
}
