package io.torvoza.app

import io.torvoza.app.domain.companion.AiCompanionReply

/**
 * The companion card: a request in flight, the last reply, or why it failed.
 */
data class AiCompanionUiState(
    val loading: Boolean = false,
    val reply: AiCompanionReply? = null,
    val error: String? = null,
)
