/*
 * Tracks which study session is current and the coroutines launched for it, so that ending a
 * session stops its work. begin sets a fresh random id, launch runs a block only while its
 * expected id is still current, and cancelAndJoin clears the id, then cancels and waits for every
 * tracked job.
 */
package io.torvoza.app.domain.study

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

class StudySessionWork(private val scope: CoroutineScope) {
    private val jobs = mutableSetOf<Job>()

    var sessionId: String? = null
        private set

    fun begin(): String {
        val newSessionId = UUID.randomUUID().toString()
        sessionId = newSessionId
        return newSessionId
    }

    fun ensureCurrent(expectedSessionId: String) {
        if (sessionId != expectedSessionId) {
            throw CancellationException("学习会话已结束")
        }
    }

    fun launch(
        expectedSessionId: String,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        // A lazy start lets the job be added to the set and given its removal handler before it
        // can run, so a job that ends quickly is not left in the set.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            // If the session changed before the job started, this throws CancellationException and
            // the block never runs.
            ensureCurrent(expectedSessionId)
            block()
        }
        jobs += job
        job.invokeOnCompletion { jobs.remove(job) }
        job.start()
        return job
    }

    suspend fun cancelAndJoin() {
        // Clearing the id first makes any job that has not yet passed its check cancel itself.
        sessionId = null
        // Works on a copy because completion handlers remove jobs from the set while it is being
        // cancelled.
        val activeJobs = jobs.toList()
        activeJobs.forEach(Job::cancel)
        activeJobs.joinAll()
    }
}
