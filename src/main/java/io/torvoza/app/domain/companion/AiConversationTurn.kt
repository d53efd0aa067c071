package io.torvoza.app.domain.companion

/**
 * role is "user" or "assistant", as the chat-completions API names them.
 */
data class AiConversationTurn(
    val role: String,
    val content: String,
)
