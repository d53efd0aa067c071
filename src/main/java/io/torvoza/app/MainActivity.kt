/*
 * Hosts the Compose UI and feeds every incoming intent, from launch or onNewIntent, into
 * ReminderRouteViewModel.accept. The view model's pending route is collected as state and passed
 * to TorvoZaApp, with consume as the callback for clearing it.
 */
package io.torvoza.app

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import io.torvoza.app.reminder.ReminderRouteViewModel
import io.torvoza.app.ui.TorvoZaApp

class MainActivity : ComponentActivity() {
    /**
     * Scoped to this activity by viewModels, so the pending route survives configuration changes.
     */
    private val reminderRoutes by viewModels<ReminderRouteViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Render behind the status and navigation bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(
                Color.TRANSPARENT,
                Color.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.auto(
                Color.TRANSPARENT,
                Color.TRANSPARENT,
            ),
        )
        // Disable the system contrast scrim behind the navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        // Runs before setContent so that a route carried by the launch intent can already be
        // pending at the first composition.
        reminderRoutes.accept(intent)
        setContent { TorvoZaApp(pendingRoute = reminderRoutes.pending.collectAsState().value, onRouteConsumed = reminderRoutes::consume) }
    }
    /**
     * Intents that arrive while the activity is running take the same accept path.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); reminderRoutes.accept(intent) }
}
