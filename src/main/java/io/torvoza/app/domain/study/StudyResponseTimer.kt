/*
 * Measures how long the current question has been visible, using the injected clock. Time accrues
 * only while the question is started and visible, and pauses while hidden. startQuestion resets
 * the count; clear stops measuring entirely.
 */
package io.torvoza.app.domain.study

class StudyResponseTimer(private val clock: () -> Long) {
    private var started = false
    private var visible = false
    private var elapsed = 0L
    private var activeSince: Long? = null

    fun startQuestion() {
        started = true
        elapsed = 0L
        activeSince = if (visible) clock() else null
    }

    fun setVisible(value: Boolean) {
        if (visible == value) return
        // Hiding the question banks the running span; a clock that stepped backwards adds zero.
        if (started && !value) activeSince?.let { elapsed += (clock() - it).coerceAtLeast(0L) }
        if (started) activeSince = if (value) clock() else null
        visible = value
    }

    /**
     * Returns null before start or after clear. Example: shown at 1000, hidden at 1600 (600
     * banked), shown at 2000, read at 2300 gives 900.
     */
    fun elapsedMs(): Long? = if (!started) null else elapsed + activeSince?.let { (clock() - it).coerceAtLeast(0L) }.orZero()
    fun clear() {
        started = false
        activeSince = null
        elapsed = 0L
    }

    private fun Long?.orZero() = this ?: 0L
}
