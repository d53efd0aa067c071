package io.torvoza.app

import io.torvoza.app.data.db.LearningFlaggedWord

/**
 * Delegates straight to the repository; nothing is filtered or sorted here.
 */
internal suspend fun TorvoZaViewModel.loadArchivedWords(): List<LearningFlaggedWord> =
    repository.archivedLearningWords()
