package io.torvoza.app

import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import io.torvoza.app.data.db.TorvoZaDatabase
import io.torvoza.app.data.settings.torvoZaDataStore
import io.torvoza.stubs.AndroidKeyStoreStandIn
import java.time.Duration
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.robolectric.Shadows.shadowOf

/**
 * TorvoZaViewModel as the app builds it: the default factory on the manifest's TorvoZaApplication,
 * with its container, database and DataStore. The main looper runs (and its clock moves) while a
 * test waits for a state.
 */
abstract class ViewModelHarness {
    companion object {
        // Before the application and its credential stores exist.
        init { AndroidKeyStoreStandIn.install() }
    }

    protected val app: TorvoZaApplication = ApplicationProvider.getApplicationContext()
    private val stores = mutableListOf<ViewModelStore>()

    protected fun newViewModel(): TorvoZaViewModel {
        val store = ViewModelStore().also(stores::add)
        val viewModel = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[TorvoZaViewModel::class.java]
        until { viewModel.wordbooks.value.isNotEmpty() }
        return viewModel
    }

    protected fun <T : Any> eventually(read: () -> T?): T {
        val deadline = System.nanoTime() + 20_000_000_000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            read()?.let { return it }
            check(System.nanoTime() < deadline) { "state not reached" }
            Thread.sleep(5)
        }
    }

    protected fun until(condition: () -> Boolean) = eventually { condition().takeIf { it } }

    /** Runs a suspending member on the ViewModel's own scope, as the screens do. */
    protected fun <T> TorvoZaViewModel.call(block: suspend TorvoZaViewModel.() -> T): T {
        val result = viewModelScope.async { runCatching { block() } }
        until { result.isCompleted }
        return runBlocking { result.await() }.getOrThrow()
    }

    // The database and DataStore live for the process, which the tests of a class share.
    @After
    fun resetProcessState() {
        stores.forEach(ViewModelStore::clear)
        runBlocking { app.torvoZaDataStore.edit { it.clear() } }
        val database = TorvoZaDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (database.get(null) as TorvoZaDatabase?)?.close()
        database.set(null, null)
    }
}
