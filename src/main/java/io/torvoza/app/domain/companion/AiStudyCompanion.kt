/*
 * Builds the text sent to a chat-completions model for the study companion and turns the model's
 * answer back into an AiCompanionReply. aiTutorSystemPrompt appends one persona style line to the
 * fixed system prompt, and chatCompletionsEndpoint derives the HTTPS request address from a
 * configured base. toPromptJson serializes each request kind into a JSON user payload through the
 * private toJson helpers. parseAiCompanionReply never throws: whatever the model returns ends up
 * as a reply.
 */
package io.torvoza.app.domain.companion

import org.json.JSONArray
import org.json.JSONObject

/**
 * The JSON reply shape described here (title, message, action, actionLabel) is the shape
 * parseAiCompanionReply reads back.
 */
const val AI_TUTOR_SYSTEM_PROMPT = """
你是 TorvoZa 的英语伴学老师。语气温柔、专业、简明扼要，像可靠的老师而不是客服。
只讨论英语学习、学习计划、词汇记忆、复习和用户提供的学习记录。只使用明确提供的事实，不虚构掌握度、词义或记录。
learningProgress.recentLearnedWords 是近期逐词学习事实；wrongAnswerWords 是有过错误答案的逐词事实；unresolvedWrongWords 是当前仍在错题本的词；archivedWords 是归档本中的词；uncertainWords 是不确定词队列。回答相关问题时应直接使用这些列表，不要只复述汇总数字。
TorvoZa 包含首页学习、背诵、错题本、不确定词队列、归档本、统计、词书与设置；归档词仍保留在词书，但不会再进入背诵队列。
列出两个或更多单词时必须换行，每个单词单独一行，使用“• word — 中文释义”的简洁格式，不要把词挤在同一行。
错词助记可使用词形拆分、可靠联想和一句简短用法，不编造词源，不羞辱、不说教、不制造焦虑。
回复通常不超过 120 个中文字；一次最多问一个主要问题。
只返回 JSON：{"title":"不超过16字","message":"不超过180字","action":"START_DAILY_STUDY|REVIEW_WRONGS|SESSION_COMPLETE|NONE","actionLabel":"可选按钮文字"}。
你不能直接修改数据、判定用户已经掌握，也不能要求上传更多隐私数据。
"""

/**
 * An unrecognized or empty persona falls into the else branch and gets the concise-coach style, so
 * the result always ends with exactly one style line.
 */
fun aiTutorSystemPrompt(persona: String): String {
    val style = when (persona) {
        "memory" -> "\n教师风格：记忆教练。优先提供可靠的词形拆分、语境联想与间隔复习动作。"
        "exam" -> "\n教师风格：应试教练。直接指出考点、常见干扰项和最省时的判断方法。"
        "socratic" -> "\n教师风格：苏格拉底式。优先问一个短而具体的问题，引导学生回忆、比较和推理，再给最少提示。"
        else -> "\n教师风格：简洁教练。先直接回答，再给一个可立即执行的学习动作；不要用问题拖延答案。"
    }
    return AI_TUTOR_SYSTEM_PROMPT + style
}

/**
 * Trailing slashes are trimmed before the suffix is appended, so a base ending in "/v1/" becomes
 * "/v1/chat/completions". A base that already ends with that suffix is kept unchanged, so calling
 * this twice gives the same address.
 */
fun chatCompletionsEndpoint(baseUrl: String): String {
    val normalized = baseUrl
        .trim()
        .trimEnd('/')
    require(normalized.startsWith("https://")) {
        "AI 接口必须使用 HTTPS"
    }
    return if (normalized.endsWith("/chat/completions")) {
        normalized
    } else {
        "$normalized/chat/completions"
    }
}

/**
 * Any parse failure, including a missing or blank message, falls back to a reply titled "伴学建议"
 * that carries the cleaned text itself. That text is capped at 600 characters, and a generic retry
 * notice is used when it is empty.
 */
fun parseAiCompanionReply(raw: String): AiCompanionReply {
    // Strip a surrounding Markdown code fence if the model wrapped its JSON in one
    val content = raw
        .trim()
        .removePrefix("```json")
        .removePrefix("```")
        .removeSuffix("```")
        .trim()
    return runCatching {
        val root = JSONObject(content)
        // getString throws when "message" is absent, and require throws when it is blank. Both
        // cases reach getOrElse below.
        val message = root.getString("message")
            .trim()
            .take(600)
        require(message.isNotBlank())
        val title = root.optString("title", "伴学建议")
            .trim()
            .ifBlank { "伴学建议" }
            .take(40)
        // valueOf throws on any name outside AiCompanionAction, so an unexpected or misspelled
        // action from the model degrades to NONE.
        val action = runCatching {
            AiCompanionAction.valueOf(root.optString("action", "NONE"))
        }.getOrDefault(AiCompanionAction.NONE)
        // optString returns an empty string for a missing key, which takeIf turns into null. That
        // makes the label optional, capped at 24 characters.
        val actionLabel = root.optString("actionLabel")
            .trim()
            .takeIf { it.isNotBlank() }
            ?.take(24)
        AiCompanionReply(
            title = title,
            message = message,
            action = action,
            actionLabel = actionLabel
        )
    }.getOrElse {
        AiCompanionReply(
            title = "伴学建议",
            message = content.take(600).ifBlank { "模型没有返回可用建议，请稍后重试。" }
        )
    }
}

/**
 * Every branch tags the payload with a task name. A null learningProgress passed to put removes
 * the key in org.json, so the field is simply absent rather than null.
 */
internal fun AiCompanionRequest.toPromptJson(): JSONObject {
    return when (this) {
        is AiConversationRequest -> JSONObject()
            .put("task", "learning_conversation")
            .put(
                "messages",
                JSONArray().apply {
                    // Only the 10 most recent messages are sent, each cut to 500 characters. A
                    // 14-message history therefore sends messages 5 through 14.
                    messages.takeLast(10).forEach { message ->
                        put(
                            JSONObject()
                                .put("role", message.role)
                                .put("content", message.content.take(500))
                        )
                    }
                }
            )
            .put("learningProgress", learningProgress?.toJson())
        is AiDailyPlanRequest -> JSONObject()
            .put("task", "daily_plan")
            .put("wordbook", wordbookName)
            .put("newCompleted", newCompleted)
            .put("newTarget", newTarget)
            .put("reviewCompleted", reviewCompleted)
            .put("reviewTarget", reviewTarget)
            .put("dueReviews", dueReviews)
            .put("unresolvedWrong", unresolvedWrong)
            .put("recentWrongWords", recentWrongWords.take(12).toJson())
            .put("learningProgress", learningProgress?.toJson())
        is AiWrongReviewRequest -> JSONObject()
            .put("task", "wrong_word_memory")
            .put("wordbook", wordbookName)
            .put("wrongWords", wrongWords.take(12).toJson())
            .put("learningProgress", learningProgress?.toJson())
        is AiWordExplanationRequest -> JSONObject()
            .put("task", "word_memory")
            .put("word", word)
            .put("meaning", meaning)
            .put("question", userQuestion.take(200))
            .put("learningProgress", learningProgress?.toJson())
    }
}

/**
 * Serializes wrong-word context with its error count. Callers cap the list first: 12 for plan and
 * wrong-review requests, 120 inside learning progress.
 */
private fun List<AiWrongWordContext>.toJson(): JSONArray {
    return JSONArray().apply {
        this@toJson.forEach { word ->
            put(
                JSONObject()
                    .put("word", word.word)
                    .put("meaning", word.meaning)
                    .put("wrongCount", word.wrongCount)
                    .put("wordbook", word.wordbookName)
            )
        }
    }
}

/**
 * The five word lists match the field names the system prompt explains to the model. Each list is
 * limited to its first 120 entries to bound the payload size.
 */
private fun AiLearningProgressContext.toJson(): JSONObject {
    return JSONObject()
        .put("today", today.toJson())
        .put("lastSevenDays", lastSevenDays.toJson())
        .put("currentMonth", currentMonth.toJson())
        .put("allTime", allTime.toJson())
        .put(
            "wordbooks",
            JSONArray().apply {
                wordbooks.forEach { book ->
                    put(
                        JSONObject()
                            .put("name", book.name)
                            .put("wordCount", book.wordCount)
                            .put("learnedCount", book.learnedCount)
                            .put("dueCount", book.dueCount)
                            .put("unresolvedWrong", book.unresolvedWrong)
                            .put("current", book.current)
                            .put("taskEnabled", book.taskEnabled)
                    )
                }
            }
        )
        .put("unresolvedWrongWords", unresolvedWrongWords.take(120).toJson())
        .put("recentLearnedWords", recentLearnedWords.take(120).toLearningFactsJson())
        .put("wrongAnswerWords", wrongAnswerWords.take(120).toLearningFactsJson())
        .put("archivedWords", archivedWords.take(120).toLearningFlagsJson())
        .put("uncertainWords", uncertainWords.take(120).toLearningFlagsJson())
}

/**
 * Per-word answer history. lastAnsweredAt is passed through in whatever form the context holds it.
 */
private fun List<AiWordLearningFactContext>.toLearningFactsJson(): JSONArray =
    JSONArray().apply {
        this@toLearningFactsJson.forEach { word ->
            put(
                JSONObject()
                    .put("word", word.word)
                    .put("meaning", word.meaning)
                    .put("wordbook", word.wordbookName)
                    .put("answerCount", word.answerCount)
                    .put("wrongCount", word.wrongCount)
                    .put("lastAnsweredAt", word.lastAnsweredAt)
            )
        }
    }

/**
 * Archived and uncertain words need only identity fields, so no counts are included.
 */
private fun List<AiLearningFlagContext>.toLearningFlagsJson(): JSONArray =
    JSONArray().apply {
        this@toLearningFlagsJson.forEach { word ->
            put(
                JSONObject()
                    .put("word", word.word)
                    .put("meaning", word.meaning)
                    .put("wordbook", word.wordbookName)
            )
        }
    }

/**
 * The same counter layout is reused for today, the last seven days, the current month and all
 * time.
 */
private fun AiStudyCountsContext.toJson(): JSONObject =
    JSONObject()
        .put("answers", answers)
        .put("correct", correct)
        .put("wrong", wrong)
        .put("newAnswers", newAnswers)
        .put("reviewAnswers", reviewAnswers)
        .put("retryAnswers", retryAnswers)
        .put("activeDays", activeDays)
