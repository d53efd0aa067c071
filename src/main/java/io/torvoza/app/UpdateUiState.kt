package io.torvoza.app

import io.torvoza.app.update.AppUpdateInfo

/**
 * The update check: running, the newer version found, and the text shown after a check.
 */
data class UpdateUiState(
    val checking: Boolean = false,
    val available: AppUpdateInfo? = null,
    val message: String? = null,
)
