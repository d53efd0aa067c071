package io.torvoza.app

import io.torvoza.app.data.settings.TorvoZaSettings
import kotlinx.coroutines.flow.FlowCollector

private class SettingsCollector(
    private val viewModel: TorvoZaViewModel
) : FlowCollector<TorvoZaSettings> {
    override suspend fun emit(
        value: TorvoZaSettings
    ) {
        // Each emission overwrites the settings state, so the latest value wins.
        viewModel._settings.value = value
    }
}
