package io.torvoza.app

data class AiTutorMessage(
    val fromUser: Boolean,
    val text: String,
)

/** The tutor's first line in a conversation that has no messages yet. */
val AI_TUTOR_GREETING = AiTutorMessage(
    fromUser = false,
    text = "你好，我是你的 AI 老师。可以问我单词的意思、用法和记忆方法，也可以问今天该怎么学。",
)

/**
 * The open tutor conversation; sessionId stays null until its first message is sent.
 */
data class AiTutorUiState(
    val sessionId: String? = null,
    val messages: List<AiTutorMessage> = listOf(AI_TUTOR_GREETING),
    val loading: Boolean = false,
    val error: String? = null,
)

/** One stored conversation in the tutor's history list. */
data class AiTutorHistoryItem(
    val id: String,
    val title: String,
    val updatedAt: Long,
    val messageCount: Int,
)
