package io.torvoza.app.reminder

/**
 * A reminder time of day; normalized is the stored "HH:mm" form.
 */
data class ReminderClockTime(val hour: Int, val minute: Int, val normalized: String)

/** Reads "H:mm" or "HH:mm" (00:00 to 23:59); anything else is null. */
fun parseReminderClockTime(text: String): ReminderClockTime? {
    val match = Regex("""(\d{1,2}):(\d{2})""").matchEntire(text.trim()) ?: return null
    val hour = match.groupValues[1].toInt()
    val minute = match.groupValues[2].toInt()
    if (hour !in 0..23 || minute !in 0..59) return null
    return ReminderClockTime(hour, minute, "%02d:%02d".format(hour, minute))
}
