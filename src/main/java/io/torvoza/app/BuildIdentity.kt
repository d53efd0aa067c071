/*
 * Copies build-time values from the generated BuildConfig into one object, and asLine joins five
 * of them into a single space-separated key=value line.
 */
package io.torvoza.app

/** Identity of the running build artifact. */
object BuildIdentity {
    val versionName: String = BuildConfig.VERSION_NAME
    val versionCode: Int = BuildConfig.VERSION_CODE
    val buildType: String = BuildConfig.BUILD_TYPE
    val applicationId: String = BuildConfig.APPLICATION_ID
    val gitCommit: String = BuildConfig.GIT_COMMIT
    val gitBranch: String = BuildConfig.GIT_BRANCH
    val buildTimestamp: String = BuildConfig.BUILD_TIMESTAMP

    /**
     * The application id and build timestamp are left out of this line.
     */
    fun asLine(): String =
        "version=$versionName code=$versionCode type=$buildType commit=$gitCommit branch=$gitBranch"
}
