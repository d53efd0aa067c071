package io.torvoza.app

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import io.torvoza.app.data.db.TorvoZaDatabase
import io.torvoza.app.data.settings.torvoZaDataStore
import io.torvoza.stubs.AndroidKeyStoreStandIn
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.util.ReflectionHelpers

/**
 * MainActivity as the app starts it, with the keystore stand-in in place; the database and
 * DataStore that the tests of a class share are reset after each test, and the ViewModel factory
 * that holds on to the test's application is dropped, so the next test's ViewModel gets its own.
 */
abstract class MainActivityHarness {
    companion object {
        init { AndroidKeyStoreStandIn.install() }
    }

    /** Runs before the activity starts, so the ViewModel begins with what it leaves. */
    protected open fun seed(test: String, app: TorvoZaApplication) = Unit

    @get:Rule(order = 0)
    val beforeStart = object : TestWatcher() {
        override fun starting(description: Description) = seed(description.methodName, ApplicationProvider.getApplicationContext())

        override fun finished(description: Description) {
            val app = ApplicationProvider.getApplicationContext<TorvoZaApplication>()
            thread { TorvoZaDatabase.get(app).clearAllTables() }.join()
            runBlocking { app.torvoZaDataStore.edit { it.clear() } }
            ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    protected val vm get() = ViewModelProvider(compose.activity)[TorvoZaViewModel::class.java]

    protected fun awaitHome() {
        compose.waitUntil(30_000) { vm.wordbooks.value.isNotEmpty() }
        compose.waitForIdle()
    }
}
