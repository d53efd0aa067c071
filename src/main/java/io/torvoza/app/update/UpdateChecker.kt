package io.torvoza.app.update

import android.content.Context
import io.torvoza.app.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Asks the update server at baseUrl, a build setting, whether a build newer than versionCode is
 * out. The last answer is kept: a check that is not forced reuses it while it is recent, and a
 * forced check always asks the server.
 */
class UpdateChecker(context: Context, private val baseUrl: String = BuildConfig.UPDATE_BASE_URL) {
    private companion object {
        const val KEY_LATEST = "latest"
        const val KEY_CHECKED_AT = "checked_at"
        const val RECENT_MS = 12L * 60 * 60 * 1000
    }

    private val preferences = context.applicationContext.getSharedPreferences("torvoza_update_check", Context.MODE_PRIVATE)

    /**
     * Never throws: an unreachable server or an unreadable answer is Failed with its reason.
     */
    suspend fun check(versionCode: Int, applicationId: String, force: Boolean): UpdateCheckResult =
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            val cached = preferences.getString(KEY_LATEST, null)
            if (!force && cached != null && now - preferences.getLong(KEY_CHECKED_AT, 0L) in 0 until RECENT_MS) {
                return@withContext result(JSONObject(cached), versionCode)
            }
            runCatching {
                val query = "applicationId=${URLEncoder.encode(applicationId, "UTF-8")}&versionCode=$versionCode"
                val connection = URL("${baseUrl.trimEnd('/')}/api/update?$query").openConnection() as HttpURLConnection
                val text = try {
                    connection.connectTimeout = 15_000
                    connection.readTimeout = 15_000
                    val status = connection.responseCode
                    val body = (if (status < 400) connection.inputStream else connection.errorStream)
                        ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                    check(status in 200..299) {
                        runCatching { JSONObject(body).getString("error") }.getOrNull() ?: "更新服务器错误（HTTP $status）"
                    }
                    body
                } finally {
                    connection.disconnect()
                }
                val latest = JSONObject(text)
                val found = result(latest, versionCode)
                preferences.edit().putString(KEY_LATEST, text).putLong(KEY_CHECKED_AT, now).apply()
                found
            }.getOrElse { error -> UpdateCheckResult.Failed(error.message ?: error.javaClass.simpleName) }
        }

    /**
     * The server's latest build counts only when it is newer than the running one, so an answer
     * kept from before an update reads as current.
     */
    private fun result(latest: JSONObject, versionCode: Int): UpdateCheckResult =
        if (latest.optBoolean("available") && latest.getInt("versionCode") > versionCode) {
            UpdateCheckResult.Available(
                AppUpdateInfo(
                    versionName = latest.getString("versionName"),
                    versionCode = latest.getInt("versionCode"),
                    sha256 = latest.getString("sha256"),
                    downloadPageUrl = latest.getString("page"),
                )
            )
        } else {
            UpdateCheckResult.Current
        }
}
