package io.torvoza.app

import io.torvoza.app.domain.study.StudyEngine
import io.torvoza.app.domain.study.StudyQuestion

private suspend fun prepareQuestion(currentEngine: StudyEngine, nextIndex: Int): StudyQuestion {
    // Throws IllegalArgumentException when the engine has no question at this index.
    return requireNotNull(currentEngine.questionAt(nextIndex))
}
