/*
 * Shuts down the captured TtsManager when the effect leaves composition or its keys change.
 */
package io.torvoza.app.ui

import androidx.compose.runtime.DisposableEffectResult

import io.torvoza.app.diagnostics.TtsManager

internal class TtsDisposable(
    private val tts: TtsManager,
) : DisposableEffectResult {
    override fun dispose() = tts.shutdown()
}
