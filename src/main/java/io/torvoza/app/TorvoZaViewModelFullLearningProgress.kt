package io.torvoza.app

import io.torvoza.app.domain.companion.AiCompanionRequest
import io.torvoza.app.domain.companion.AiConversationRequest
import io.torvoza.app.domain.companion.AiDailyPlanRequest
import io.torvoza.app.domain.companion.AiLearningFlagContext
import io.torvoza.app.domain.companion.AiLearningProgressContext
import io.torvoza.app.domain.companion.AiWordExplanationRequest
import io.torvoza.app.domain.companion.AiWordLearningFactContext
import io.torvoza.app.domain.companion.AiWordbookProgressContext
import io.torvoza.app.domain.companion.AiWrongReviewRequest
import io.torvoza.app.domain.companion.AiWrongWordContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Loads every piece of learning data in parallel and returns a copy of [request]
 * carrying the complete learning progress context.
 */
internal suspend fun CoroutineScope.withFullLearningProgress(
    model: TorvoZaViewModel,
    request: AiCompanionRequest,
): AiCompanionRequest {
    // All ten loads start before any await, so they run at the same time and the total wait is
    // roughly the slowest load. Awaiting each one right after starting it would run them one after
    // another.
    val booksDeferred = async { model.loadBooks() }
    val wrongWordsDeferred = async { model.loadWrongWords() }
    val learnedFactsDeferred = async { model.loadLearnedFacts() }
    val wrongFactsDeferred = async { model.loadWrongFacts() }
    val archivedWordsDeferred = async { model.loadArchivedWords() }
    val uncertainWordsDeferred = async { model.loadUncertainWords() }
    val todayDeferred = async { model.loadToday() }
    val weekDeferred = async { model.loadWeek() }
    val monthDeferred = async { model.loadMonth() }
    val allTimeDeferred = async { model.loadAllTime() }

    // A load that throws rethrows at its await, so no request is returned without the full
    // context.
    val books = booksDeferred.await()
    val wrongWords = wrongWordsDeferred.await()
    val learnedFacts = learnedFactsDeferred.await()
    val wrongFacts = wrongFactsDeferred.await()
    val archivedWords = archivedWordsDeferred.await()
    val uncertainWords = uncertainWordsDeferred.await()
    val today = todayDeferred.await().toAiContext()
    val week = weekDeferred.await().toAiContext()
    val month = monthDeferred.await().toAiContext()
    val allTime = allTimeDeferred.await().toAiContext()
    // If two books share an id, the later one wins. A wrong word whose wordbookId matches no
    // loaded book gets an empty wordbook name through orEmpty.
    val bookNames = books.associate { it.id to it.name }

    val context = AiLearningProgressContext(
        today = today,
        week = week,
        month = month,
        allTime = allTime,
        books = books.map { book ->
            AiWordbookProgressContext(
                name = book.name,
                totalCount = book.wordCount,
                learnedCount = book.learnedCount,
                dueCount = book.dueCount,
                wrongCount = book.wrongCount,
                isCurrent = book.current,
                todayTaskEnabled = book.taskEnabled,
            )
        },
        wrongWords = wrongWords.map { item ->
            AiWrongWordContext(
                spelling = item.spelling,
                meaning = item.meaning,
                wrongCount = item.wrongCount,
                wordbookName = bookNames[item.wordbookId].orEmpty(),
            )
        },
        reviewedWords = learnedFacts.map { item ->
            AiWordLearningFactContext(
                spelling = item.spelling,
                meaning = item.meaning,
                wordbookName = item.wordbookName,
                answerCount = item.answerCount,
                wrongCount = item.wrongCount,
                lastAnsweredAt = item.lastAnsweredAt,
            )
        },
        historicalWrongWords = wrongFacts.map { item ->
            AiWordLearningFactContext(
                spelling = item.spelling,
                meaning = item.meaning,
                wordbookName = item.wordbookName,
                answerCount = item.answerCount,
                wrongCount = item.wrongCount,
                lastAnsweredAt = item.lastAnsweredAt,
            )
        },
        archivedWords = archivedWords.map { item ->
            AiLearningFlagContext(
                spelling = item.spelling,
                meaning = item.meaning,
                wordbookName = item.wordbookName,
            )
        },
        uncertainWords = uncertainWords.map { item ->
            AiLearningFlagContext(
                spelling = item.spelling,
                meaning = item.meaning,
                wordbookName = item.wordbookName,
            )
        },
    )
    // This when has no else, so it must cover every AiCompanionRequest subtype. A new subtype will
    // not compile here until it gets a branch. Each branch copies the request and replaces only
    // its context.
    return when (request) {
        is AiConversationRequest -> request.copy(context = context)
        is AiDailyPlanRequest -> request.copy(context = context)
        is AiWrongReviewRequest -> request.copy(context = context)
        is AiWordExplanationRequest -> request.copy(context = context)
    }
}
