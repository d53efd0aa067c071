package io.torvoza.app.update

/**
 * A newer build on the update server. downloadPageUrl is the page with its release notes and
 * package, which the update prompt opens; sha256 is the package's checksum.
 */
data class AppUpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val sha256: String,
    val downloadPageUrl: String,
)
