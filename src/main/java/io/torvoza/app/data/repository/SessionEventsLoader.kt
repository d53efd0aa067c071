/*
 * Loads the study events for every card of a session, using attempt keys of the form
 * sessionId:cardIndex.
 */
package io.torvoza.app.data.repository

import io.torvoza.app.data.db.StudyEventEntity

internal class SessionEventsLoader(
    private val session: ActiveStudySession,
    private val repository: TorvoZaRepository,
) {
    suspend operator fun invoke(): List<StudyEventEntity> {
        return session.cards.indices.map { "${session.sessionId}:$it" }
            .chunked(800)
            .flatMap { repository.dao.studyEventsForAttempts(it) }
    }
}
