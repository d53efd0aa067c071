/*
 * Holds two plain counts, due and wrong, with no checks.
 */
package io.torvoza.app.data.db

data class ReminderCounts(
    val due: Int,
    val wrong: Int,
)
