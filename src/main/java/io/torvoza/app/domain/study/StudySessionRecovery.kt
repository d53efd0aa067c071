/*
 * Rebuilds the resume point and running totals of an active study session from stored study
 * events. Each card position maps to an attempt id made from the session id and that index. An
 * event is kept when its wordbook matches and its word is the one expected at that attempt id, and
 * only the first event per attempt id counts. The resume index starts from the saved index and
 * moves past positions that already have events. The summary counts come from the same filtered
 * events.
 */
package io.torvoza.app.domain.study

import io.torvoza.app.data.db.StudyEventEntity
import io.torvoza.app.data.repository.ActiveStudySession

object StudySessionRecovery {
    fun recover(
        session: ActiveStudySession,
        events: List<StudyEventEntity>
    ): RecoveredStudySession {
        // For example, session "s1" with cards [w7, w9] gives {"s1:0" to w7, "s1:1" to w9}.
        val wordByAttemptId = session.cards.mapIndexed { index, card ->
            "${session.sessionId}:$index" to card.wordId
        }.toMap()
        val sessionEvents = events
            .filter { event ->
                event.wordbookId == session.wordbookId &&
                    wordByAttemptId[event.attemptId] == event.wordId
            }
            .distinctBy { it.attemptId }
        val persistedAttemptIds = sessionEvents.map { it.attemptId }.toSet()
        // Clamping keeps the scan inside the card list; a value equal to the card count means
        // every card is done.
        var nextIndex = session.index.coerceIn(0, session.cards.size)
        // Example: saved index 1 with events for "s1:1" and "s1:2" among 4 cards gives 3;
        // positions before the saved index are not rechecked.
        while (
            nextIndex < session.cards.size &&
            "${session.sessionId}:$nextIndex" in persistedAttemptIds
        ) {
            nextIndex += 1
        }

        return RecoveredStudySession(
            currentIndex = nextIndex,
            isCompleted = nextIndex == session.cards.size,
            summary = StudySessionSummary(
                answers = sessionEvents.size,
                correct = sessionEvents.count { it.isCorrect },
                wrong = sessionEvents.count { !it.isCorrect },
                newWords = sessionEvents.count { it.isNew || it.mode == "new_word" },
                reviews = sessionEvents.count {
                    it.mode == "scheduled_review" ||
                        it.mode == "low_energy_review"
                },
                retries = sessionEvents.count { it.mode == "wrong_review" },
                free = sessionEvents.count { it.mode == "free_study" }
            )
        )
    }
}
