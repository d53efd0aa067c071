package io.torvoza.app

import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.repository.ActiveStudySession
import io.torvoza.app.domain.study.StudyCandidate
import io.torvoza.app.domain.study.StudyEngine

private suspend fun buildStudyEngine(
    candidates: List<StudyCandidate>,
    pool: List<WordEntity>,
    sessionId: String,
    initialIndex: Int,
    restored: ActiveStudySession?,
): StudyEngine {
    val words = candidates.map { it.word }
    // Keyed by wordId; with duplicate words, the last candidate's type wins.
    val types = candidates.associate { it.word.wordId to it.type }
    // Saved options apply only when resuming at the same question.
    val restoredOptions = restored
        ?.takeIf { it.index == initialIndex }
        ?.questionOptions
        .orEmpty()
    // question() runs once before the engine is returned; its result is discarded.
    return StudyEngine(
        words = words,
        wrongTypes = types,
        allWords = pool,
        sessionId = sessionId,
        initialIndex = initialIndex,
        questionOptions = restoredOptions,
    ).also { it.question() }
}
