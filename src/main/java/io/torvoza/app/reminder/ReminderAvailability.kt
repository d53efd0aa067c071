package io.torvoza.app.reminder

/**
 * Whether a reminder notification can be shown now, and what blocks it otherwise.
 */
enum class ReminderAvailability {
    AVAILABLE,
    RUNTIME_PERMISSION_REQUIRED,
    APP_NOTIFICATIONS_DISABLED,
    CHANNEL_DISABLED,
}
