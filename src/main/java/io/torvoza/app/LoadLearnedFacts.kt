package io.torvoza.app

import io.torvoza.app.data.db.WordLearningFact

/**
 * Passes 120 to recentLearnedWordFacts; changing it changes how many are requested.
 */
internal suspend fun TorvoZaViewModel.loadLearnedFacts(): List<WordLearningFact> =
    repository.recentLearnedWordFacts(120)
