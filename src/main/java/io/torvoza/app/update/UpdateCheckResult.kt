/*
 * An update check's outcome: a newer build, up to date, or failure.
 */
package io.torvoza.app.update

sealed class UpdateCheckResult {
    data class Available(val info: AppUpdateInfo) : UpdateCheckResult()

    data object Current : UpdateCheckResult()

    data class Failed(val message: String) : UpdateCheckResult()
}
