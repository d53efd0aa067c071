package io.torvoza.app

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import io.torvoza.stubs.AndroidKeyStoreStandIn
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way a launcher does, under Robolectric (its host here): MainActivity from the
 * package's launcher intent, settled until the seed is in, then writes the screen to
 * target/screens/start.png and prints the texts on it. Run with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    companion object {
        // The device's keystore, which the credential stores open, must stand before the app runs.
        init { AndroidKeyStoreStandIn.install() }
    }

    // The launcher intent needs the rule that takes an ActivityScenarioRule; v2 offers none.
    @Suppress("DEPRECATION")
    @get:Rule
    val app = AndroidComposeTestRule(
        ActivityScenarioRule<MainActivity>(
            ApplicationProvider.getApplicationContext<TorvoZaApplication>().let { context ->
                requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
            },
        ),
    ) { rule ->
        var activity: MainActivity? = null
        rule.scenario.onActivity { activity = it }
        requireNotNull(activity)
    }

    @Test
    fun start() {
        val vm = ViewModelProvider(app.activity)[TorvoZaViewModel::class.java]
        // The main looper runs, and its clock moves, until the seeded wordbooks are in.
        app.waitUntil(60_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            vm.wordbooks.value.isNotEmpty()
        }
        app.waitForIdle()
        val png = File(System.getProperty("screens.dir", "target/screens"), "start.png")
        png.parentFile!!.mkdirs()
        png.outputStream().use { app.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println(it.text) }
        println("Screen: ${png.absolutePath}")
    }
}
