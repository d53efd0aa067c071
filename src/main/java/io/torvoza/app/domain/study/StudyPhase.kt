package io.torvoza.app.domain.study

/**
 * Where the study screen stands for the current card.
 */
enum class StudyPhase {
    LOADING_NEXT,
    QUESTION,
    ANSWER_FEEDBACK_CORRECT,
    ANSWER_FEEDBACK_WRONG,
    SPELLING_CORRECTION,
    READY_TO_CONTINUE,
    SESSION_COMPLETE,
}
