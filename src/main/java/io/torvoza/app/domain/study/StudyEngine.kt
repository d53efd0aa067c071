/*
 * Builds four-option questions for a fixed card list, one per index, and caches each so repeated
 * calls return identical options. Each question's generator is seeded from "sessionId:index", so
 * the same session, index and pool reproduce the same shuffles. The distractor meanings are drawn
 * from the pool, grouped by trimmed meaning, in descending priority levels. The current position
 * moves only forward through advance. A restored option list can replace generation for the
 * starting card.
 */
package io.torvoza.app.domain.study

import io.torvoza.app.data.db.WordEntity
import java.util.Random
import java.util.UUID

class StudyEngine(
    private val cards: List<WordEntity>,
    private val candidateTypes: Map<Int, StudyCandidateType> = emptyMap(),
    private val distractorPool: List<WordEntity> = cards,
    val sessionId: String = UUID.randomUUID().toString(),
    initialIndex: Int = 0,
    restoredOptions: List<String> = emptyList(),
    // Seeds each attempt's generator with the 64-bit FNV-1a hash of the attempt id
    private val randomForAttempt: (String) -> Random = { attemptId ->
        Random(fnv1a64(attemptId))
    },
) {
    // With no cards, the index stays 0 and current is null.
    var index: Int = initialIndex.coerceIn(0, (cards.size - 1).coerceAtLeast(0))
        private set
    private val questions = mutableMapOf<Int, StudyQuestion>()
    // Because groups are keyed by trimmed meaning, "cat" and " cat" share one group and can appear
    // at most once among the options.
    private val choices: List<List<WordEntity>> = distractorPool.groupBy { it.meaning.trim() }.values.toList()
    private val profiles = mutableMapOf<Pair<String, Int>, DistractorSelection.Profile>()
    // Profiles are cached per wordbook and word pair, so each word is profiled once per engine.
    private fun WordEntity.profile() = profiles.getOrPut(wordbookId to wordId) { DistractorSelection.profile(this) }

    init {
        val activeCard = current
        // Restored options are used only if there are exactly four distinct entries that include
        // the card's meaning. Otherwise the question is generated fresh.
        if (activeCard != null && restoredOptions.size == 4 && restoredOptions.distinct().size == 4 && restoredOptions.contains(activeCard.meaning)) {
            questions[index] = StudyQuestion(
                activeCard,
                restoredOptions.toList(),
                candidateTypes[activeCard.wordId] ?: StudyCandidateType.NEW,
                "$sessionId:$index",
            )
        }
    }

    fun question(): StudyQuestion? = questionAt(index)

    fun questionAt(questionIndex: Int): StudyQuestion? = questions[questionIndex] ?: run {
        val card = cards.getOrNull(questionIndex) ?: return null
        val attemptId = "$sessionId:$questionIndex"
        val random = randomForAttempt(attemptId)
        val source = DistractorSelection.profile(card)
        // The group order is shuffled with the attempt's generator, so ties within a priority
        // level vary between attempts but stay reproducible.
        val groups = choices.shuffled(random)
        val distractors = mutableListOf<String>()
        // Take distractors from the highest priority level down to 0 until three are found
        val topPriority = if (source.parts.isEmpty()) 1 else 3
        outer@ for (priority in topPriority downTo 0) {
            for (group in groups) {
                if (group.first().meaning.trim() == card.meaning.trim()) continue
                // Each group is represented by its first eligible word; a group with no eligible
                // word is skipped.
                val candidate = group.firstOrNull { it.profile().eligible } ?: continue
                if (DistractorSelection.priority(source, candidate.profile()) == priority) {
                    distractors += candidate.meaning
                    if (distractors.size == 3) break@outer
                }
            }
        }
        val answers = (listOf(card.meaning) + distractors).toMutableList()
        // Throws IllegalStateException when fewer than three distractors were found.
        check(answers.size == 4) { "可用释义不足，无法生成四个不同选项" }
        // The correct answer's position is shuffled with the same seeded generator.
        answers.shuffle(random)
        val candidateType = candidateTypes[card.wordId]
        val question = StudyQuestion(card, answers, candidateType ?: StudyCandidateType.NEW, attemptId)
        questions[questionIndex] = question
        return question
    }

    val current: WordEntity?
        get() = cards.getOrNull(index)

    val total: Int
        get() = cards.size

    fun advance(): Boolean {
        // At the last card this returns false and the index does not change.
        if (index + 1 >= cards.size) return false
        index += 1
        return true
    }
}
