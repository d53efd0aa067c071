/*
 * Turns reminder-notification intents into a single pending open request and remembers which
 * delivery tokens have been consumed, so a redelivered intent does not reopen the review. accept
 * sets the pending request, and the UI calls consume with the token once it has handled it.
 */
package io.torvoza.app.reminder

import android.content.Intent
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ReminderRouteViewModel(private val savedState: SavedStateHandle) : ViewModel() {
    companion object {
        const val ACTION_OPEN_REVIEW = "io.torvoza.app.OPEN_DUE_REVIEW"
        const val EXTRA_DELIVERY_ID = "reminder_delivery_id"
        const val EXTRA_WORDBOOK_ID = "reminder_wordbook_id"
        private const val CONSUMED = "consumed_reminder_deliveries"
    }

    private val _pending = MutableStateFlow<ReminderOpenRequest?>(null)
    val pending: StateFlow<ReminderOpenRequest?> = _pending.asStateFlow()
    /**
     * Stored in SavedStateHandle so consumed tokens survive process recreation; the list is empty
     * when nothing was saved.
     */
    private val consumed: List<String>
        get() = savedState.get<List<String>>(CONSUMED).orEmpty()

    fun accept(intent: Intent?) {
        if (intent?.action != ACTION_OPEN_REVIEW) return
        val token = intent.getStringExtra(EXTRA_DELIVERY_ID)?.takeIf(String::isNotBlank)
            ?: return
        if (token in consumed) return
        _pending.value = ReminderOpenRequest(
            token = token,
            wordbookId = intent.getStringExtra(EXTRA_WORDBOOK_ID)
        )
    }

    fun consume(token: String) {
        // Ignores stale tokens that do not match the current pending request.
        if (_pending.value?.token != token) return
        // Wrapped in an ArrayList because SavedStateHandle needs a type it can store in a Bundle.
        savedState[CONSUMED] = ArrayList(consumed + token)
        _pending.value = null
    }

    internal val lastConsumedDeliveryId: String?
        get() = consumed.lastOrNull()
}
