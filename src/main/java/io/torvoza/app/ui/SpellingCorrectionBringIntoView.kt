/*
 * Waits 250 ms before asking the requester to bring its target into view.
 */
package io.torvoza.app.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

suspend fun bringSpellingCorrectionIntoView(
    bringIntoViewRequester: BringIntoViewRequester,
) {
    delay(250)
    bringIntoViewRequester.bringIntoView()
}
