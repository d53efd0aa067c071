package io.torvoza.app

import io.torvoza.app.data.db.LearningFlaggedWord

/**
 * Delegates directly; any ordering or filtering comes from the repository.
 */
internal suspend fun TorvoZaViewModel.loadUncertainWords(): List<LearningFlaggedWord> =
    repository.uncertainLearningWords()
