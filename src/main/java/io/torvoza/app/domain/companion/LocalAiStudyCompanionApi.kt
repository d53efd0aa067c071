/*
 * Picks a reply by the kind of request: a plan from what is left of today's targets, a list of
 * wrong words, a word explanation, or an answer in a conversation. Every path ends in reply, which
 * cuts the head to the message limit and adds list lines only while they fit. words wraps each
 * list and answers with its empty text when the list has none. converse first looks for a word
 * from the learning progress in the learner's last message, then for keywords, and otherwise falls
 * back to overview. No state is kept between calls.
 */
package io.torvoza.app.domain.companion

/**
 * The app's own offline companion. Each reply is worked out from the request and its learning
 * progress, in the form AI_TUTOR_SYSTEM_PROMPT asks of the remote tutor: a title of at most 16
 * characters, a message of at most 180, and words one per line as "• word — 释义".
 */
class LocalAiStudyCompanionApi : AiStudyCompanionApi {
    /**
     * The when needs no else branch because AiCompanionRequest is sealed, so a new kind of request
     * must get a branch here. Wrong words are sorted most-missed first, so the lines that reply
     * leaves out are the least-missed ones.
     */
    override suspend fun respond(request: AiCompanionRequest): AiCompanionReply = when (request) {
        is AiDailyPlanRequest -> dailyPlan(request)
        is AiWrongReviewRequest -> words(
            "错词助记",
            "《${request.wordbookName}》里这些词错得最多，先遮住释义回想，再看拼写：",
            request.wrongWords.sortedByDescending { it.wrongCount }.map { it.word to it.meaning },
            "《${request.wordbookName}》没有未解决的错题，保持每天复习就好。",
            AiCompanionAction.REVIEW_WRONGS,
        )
        is AiWordExplanationRequest -> explain(request.word, request.meaning, request.learningProgress)
        is AiConversationRequest -> converse(request)
    }

    private fun dailyPlan(request: AiDailyPlanRequest): AiCompanionReply {
        // Completed counts above the target give 0, not a negative number: a target of 20 with 25
        // done leaves 0.
        val newLeft = (request.newTarget - request.newCompleted).coerceAtLeast(0)
        val reviewLeft = (request.reviewTarget - request.reviewCompleted).coerceAtLeast(0)
        // This is empty when there are no wrong words, so it can be joined into either message
        // without a check.
        val wrong = if (request.unresolvedWrong > 0) "还有 ${request.unresolvedWrong} 个错题未解决。" else ""
        return when {
            // Any quota left takes this branch. With reviewLeft 0 and newLeft 5, the message says
            // reviews are done and goes on to new words.
            newLeft > 0 || reviewLeft > 0 -> reply(
                "今日学习计划",
                "《${request.wordbookName}》今天还差 $reviewLeft 个复习、$newLeft 个新词（到期复习 ${request.dueReviews} 个）。" +
                    (if (reviewLeft > 0) "先复习再学新词。" else "复习已完成，接着学新词。") + wrong,
                action = AiCompanionAction.START_DAILY_STUDY,
                actionLabel = "开始学习",
            )
            // All targets are met but wrong words remain. If recentWrongWords is empty, words
            // falls back to the plain text, which still carries the wrong count but has no action.
            request.unresolvedWrong > 0 -> words(
                "今日任务已完成",
                "今天的复习和新词都完成了。${wrong}趁热再过一遍：",
                request.recentWrongWords.map { it.word to it.meaning },
                "今天的复习和新词都完成了。$wrong",
                AiCompanionAction.REVIEW_WRONGS,
            )
            else -> reply("今日任务已完成", "今天的复习和新词都完成了，错题本也已清空。休息一下，明天继续。", action = AiCompanionAction.SESSION_COMPLETE)
        }
    }

    private fun explain(word: String, meaning: String, progress: AiLearningProgressContext?): AiCompanionReply {
        // A word can appear in both lists. maxByOrNull keeps the record with the latest
        // lastAnsweredAt, and the match ignores case.
        val fact = progress?.let { it.recentLearnedWords + it.wrongAnswerWords }
            ?.filter { it.word.equals(word, ignoreCase = true) }
            ?.maxByOrNull { it.lastAnsweredAt }
        val record = if (fact == null) "还没有它的作答记录。" else "你答过 ${fact.answerCount} 次，错 ${fact.wrongCount} 次。"
        // With null progress, orEmpty gives an empty list, so the note about the wrong-word book
        // is left out.
        val wrong = if (progress?.unresolvedWrongWords.orEmpty().any { it.word.equals(word, ignoreCase = true) }) "它还在错题本里。" else ""
        // The whole explanation is the head, so it is cut at MAX_MESSAGE. A long meaning can push
        // the closing advice out.
        return reply(word, "• $word — $meaning\n$record${wrong}用它说一句自己的话，再回到背诵里确认。")
    }

    /**
     * Answers the learner's last message: about a word it names, else about the list it asks for,
     * else with an overview of the progress.
     */
    private fun converse(request: AiConversationRequest): AiCompanionReply {
        // This is the last user turn, not simply the last turn. With no user turn it is empty,
        // nothing below matches, and the overview answers.
        val question = request.messages.lastOrNull { it.role == "user" }?.content.orEmpty()
        // Without progress, the same prompt to start studying is returned whatever the question.
        val progress = request.learningProgress ?: return reply(
            "伴学老师",
            "还没有读到你的学习记录。先完成一组背诵，我再按记录给你建议。",
            action = AiCompanionAction.START_DAILY_STUDY,
            actionLabel = "开始学习",
        )
        // List order sets priority: unresolved wrong words, then recent and wrong-answer words,
        // then uncertain and archived words. The first word found wins.
        val named = (
            progress.unresolvedWrongWords.map { it.word to it.meaning } +
                (progress.recentLearnedWords + progress.wrongAnswerWords).map { it.word to it.meaning } +
                (progress.uncertainWords + progress.archivedWords).map { it.word to it.meaning }
            ).firstOrNull { (word, _) ->
                Regex("\\b${Regex.escape(word)}\\b", RegexOption.IGNORE_CASE).containsMatchIn(question)
            }
        // Keywords are tested in this order. A question containing both "归档" and "错" gets the
        // archive list.
        return when {
            named != null -> explain(named.first, named.second, progress)
            "不确定" in question -> words(
                "不确定词",
                "不确定词队列里有这些词，复习时多停一秒：",
                progress.uncertainWords.map { it.word to it.meaning },
                "不确定词队列是空的。",
            )
            "归档" in question -> words(
                "归档本",
                "这些词已归档，仍在词书里，但不再进入背诵：",
                progress.archivedWords.map { it.word to it.meaning },
                "归档本是空的。",
            )
            "错" in question -> words(
                "错题本",
                "错题本里还有这些词：",
                progress.unresolvedWrongWords.sortedByDescending { it.wrongCount }.map { it.word to it.meaning },
                "错题本是空的，保持每天复习就好。",
                AiCompanionAction.REVIEW_WRONGS,
            )
            "最近" in question || "学过" in question -> words(
                "最近学过",
                "你最近学过这些词：",
                progress.recentLearnedWords.map { it.word to it.meaning },
                "最近还没有学习记录。",
            )
            else -> overview(progress)
        }
    }

    private fun overview(progress: AiLearningProgressContext): AiCompanionReply {
        val today = progress.today
        val week = progress.lastSevenDays
        // With no current wordbook, book is null and its sentence is dropped through orEmpty.
        val book = progress.wordbooks.firstOrNull { it.current }
        return reply(
            "学习概况",
            (if (today.answers == 0) "今天还没有作答。" else "今天答题 ${today.answers} 次，答对 ${today.correct} 次。") +
                "近 7 天学了 ${week.activeDays} 天，共答题 ${week.answers} 次。" +
                book?.let { "《${it.name}》已学 ${it.learnedCount}/${it.wordCount}，待复习 ${it.dueCount} 个。" }.orEmpty() +
                "先做完到期复习，再学新词。",
            action = AiCompanionAction.START_DAILY_STUDY,
            actionLabel = "开始学习",
        )
    }

    /** A list of words under head, or empty alone when there are none (then with no action). */
    private fun words(
        title: String,
        head: String,
        words: List<Pair<String, String>>,
        empty: String,
        action: AiCompanionAction = AiCompanionAction.NONE,
    ): AiCompanionReply =
        if (words.isEmpty()) {
            reply(title, empty)
        } else {
            // Only REVIEW_WRONGS gets a label. Other actions pass null, which leaves the default
            // button text.
            reply(title, head, words.map { (word, meaning) -> "• $word — $meaning" }, action, if (action == AiCompanionAction.REVIEW_WRONGS) "复习错题" else null)
        }

    /** Keeps the title and message within their lengths, leaving out list lines that don't fit. */
    private fun reply(
        title: String,
        head: String,
        lines: List<String> = emptyList(),
        action: AiCompanionAction = AiCompanionAction.NONE,
        actionLabel: String? = null,
    ): AiCompanionReply {
        // The head is cut first, so the list lines only get the room the head leaves.
        var message = head.take(MAX_MESSAGE)
        for (line in lines) {
            // The 1 counts the newline. With a 150-character head, a 25-character line gives 176
            // and is added; a next 10-character line gives 187 and stops the loop. Later shorter
            // lines are skipped too.
            if (message.length + 1 + line.length > MAX_MESSAGE) break
            message += "\n" + line
        }
        // A title longer than 16 characters, such as a long word in explain, is cut.
        return AiCompanionReply(title.take(MAX_TITLE), message, action, actionLabel)
    }

    /**
     * These limits are private to this class, so changing them affects only local replies.
     */
    private companion object {
        const val MAX_TITLE = 16
        const val MAX_MESSAGE = 180
    }
}
