package io.torvoza.app.domain.companion

/**
 * The names are the "action" values of the reply JSON that AI_TUTOR_SYSTEM_PROMPT asks for.
 */
enum class AiCompanionAction {
    START_DAILY_STUDY,
    REVIEW_WRONGS,
    SESSION_COMPLETE,
    NONE,
}
