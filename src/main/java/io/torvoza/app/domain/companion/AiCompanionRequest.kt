package io.torvoza.app.domain.companion

/**
 * What the companion is asked, with the learner's progress that the ViewModel attaches before the
 * request is answered. toPromptJson writes each kind for the remote tutor.
 */
sealed class AiCompanionRequest {
    abstract val learningProgress: AiLearningProgressContext?
}

data class AiConversationRequest(
    val messages: List<AiConversationTurn>,
    override val learningProgress: AiLearningProgressContext? = null,
) : AiCompanionRequest()

data class AiDailyPlanRequest(
    val wordbookName: String,
    val newCompleted: Int,
    val newTarget: Int,
    val reviewCompleted: Int,
    val reviewTarget: Int,
    val dueReviews: Int,
    val unresolvedWrong: Int,
    val recentWrongWords: List<AiWrongWordContext>,
    override val learningProgress: AiLearningProgressContext? = null,
) : AiCompanionRequest()

data class AiWrongReviewRequest(
    val wordbookName: String,
    val wrongWords: List<AiWrongWordContext>,
    override val learningProgress: AiLearningProgressContext? = null,
) : AiCompanionRequest()

data class AiWordExplanationRequest(
    val word: String,
    val meaning: String,
    val userQuestion: String,
    override val learningProgress: AiLearningProgressContext? = null,
) : AiCompanionRequest()
