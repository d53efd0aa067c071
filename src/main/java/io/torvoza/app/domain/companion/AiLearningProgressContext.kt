/*
 * Bundles study counts for four time windows with per-wordbook progress and word lists into one
 * snapshot; the last four lists default to empty, so callers may omit them.
 */
package io.torvoza.app.domain.companion

data class AiLearningProgressContext(
    val today: AiStudyCountsContext,
    val lastSevenDays: AiStudyCountsContext,
    val currentMonth: AiStudyCountsContext,
    val allTime: AiStudyCountsContext,
    val wordbooks: List<AiWordbookProgressContext>,
    val unresolvedWrongWords: List<AiWrongWordContext>,
    val recentLearnedWords: List<AiWordLearningFactContext> = emptyList(),
    val wrongAnswerWords: List<AiWordLearningFactContext> = emptyList(),
    val archivedWords: List<AiLearningFlagContext> = emptyList(),
    val uncertainWords: List<AiLearningFlagContext> = emptyList(),
)
