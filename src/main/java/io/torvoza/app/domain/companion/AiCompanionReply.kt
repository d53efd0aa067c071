package io.torvoza.app.domain.companion

/**
 * actionLabel is the text of the button that carries out action; null leaves the default text.
 */
data class AiCompanionReply(
    val title: String,
    val message: String,
    val action: AiCompanionAction = AiCompanionAction.NONE,
    val actionLabel: String? = null,
)
