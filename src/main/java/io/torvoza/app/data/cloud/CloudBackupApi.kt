/*
 * Each account and backup action becomes one JSON HTTP call through request, which runs on the IO
 * dispatcher, joins baseUrl with the path, and returns the body text or throws IOException. Login
 * and register turn the reply into a CloudSession holding username, token and expiry, and the
 * other calls take that token back as their first argument. Account and backup records are read
 * from server JSON by the shared account and backupItem parsers, which throw on any missing field.
 * Upload reports success only after the server's hash and size agree with the bytes sent.
 */
package io.torvoza.app.data.cloud

import io.torvoza.app.BuildConfig
import io.torvoza.app.data.settings.CloudSession
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Client of the cloud backup server at baseUrl, a build setting. Every call but login and
 * register sends the session token as a bearer token. A failed call throws with the server's
 * message, so the caller can show it as is.
 */
class CloudBackupApi(
    private val baseUrl: String = BuildConfig.CLOUD_BASE_URL,
    private val onUploadVerified: suspend () -> Unit = {},
) {
    // authResult throws a JSON exception when a 2xx reply lacks the account, token or expiresAt
    // fields.
    suspend fun login(username: String, password: String): CloudAuthResult =
        authResult(request("POST", "/api/login", body = JSONObject().put("username", username).put("password", password)))

    suspend fun register(username: String, password: String, inviteCode: String): CloudAuthResult =
        authResult(
            request(
                "POST",
                "/api/register",
                body = JSONObject().put("username", username).put("password", password).put("inviteCode", inviteCode),
            )
        )

    // Backups keep the server's array order, and an empty array gives an empty list.
    suspend fun listBackups(token: String): CloudBackupList {
        val root = JSONObject(request("GET", "/api/backups", token))
        val backups = root.getJSONArray("backups")
        return CloudBackupList(
            account = account(root.getJSONObject("account")),
            backups = List(backups.length()) { backupItem(backups.getJSONObject(it)) },
        )
    }

    /**
     * onUploadVerified runs only once the server's SHA-256 and size match the sent backup, also
     * when the server already held the same backup and created none.
     */
    suspend fun uploadBackup(token: String, backupJson: String, appVersion: String, deviceName: String): CloudUploadResult {
        val root = JSONObject(
            request(
                "POST",
                "/api/backups",
                token,
                JSONObject().put("backup", backupJson).put("appVersion", appVersion).put("deviceName", deviceName),
            )
        )
        // The account block is optional here: when it is absent, account is null rather than
        // throwing.
        val result = CloudUploadResult(
            created = root.getBoolean("created"),
            backup = backupItem(root.getJSONObject("backup")),
            account = root.optJSONObject("account")?.let(::account),
        )
        // The check runs over the UTF-8 bytes of backupJson, so a three-character ASCII backup
        // must come back with sizeBytes 3 and the matching 64-character hex digest.
        val bytes = backupJson.toByteArray(Charsets.UTF_8)
        if (result.backup.sha256 != sha256(bytes) || result.backup.sizeBytes != bytes.size.toLong()) {
            throw IOException("云端校验失败，备份与上传内容不一致")
        }
        // The hook runs before returning. If it throws, the caller gets that exception instead of
        // the result, even though the server already holds the backup.
        onUploadVerified()
        return result
    }

    // The body is returned as raw text and is not parsed here.
    suspend fun downloadBackup(token: String, id: String): String = request("GET", backupPath(id), token)

    suspend fun deleteBackup(token: String, id: String) {
        request("DELETE", backupPath(id), token)
    }

    /**
     * Never throws: the local session is already gone, and a token the server can't reach expires
     * on its own.
     */
    suspend fun logout(token: String) {
        runCatching { request("POST", "/api/logout", token) }
    }

    // The id is URL-encoded so it stays one path segment, for example "a/b" becomes "a%2Fb" and "a
    // b" becomes "a+b".
    private fun backupPath(id: String) = "/api/backups/" + URLEncoder.encode(id, "UTF-8")

    private fun authResult(text: String): CloudAuthResult {
        val root = JSONObject(text)
        val account = account(root.getJSONObject("account"))
        return CloudAuthResult(CloudSession(account.username, root.getString("token"), root.getLong("expiresAt")), account)
    }

    private fun account(json: JSONObject) = CloudAccount(
        username = json.getString("username"),
        quotaBytes = json.getLong("quotaBytes"),
        usedBytes = json.getLong("usedBytes"),
        backupCount = json.getInt("backupCount"),
    )

    private fun backupItem(json: JSONObject) = CloudBackupItem(
        id = json.getString("id"),
        createdAt = json.getLong("createdAt"),
        sizeBytes = json.getLong("sizeBytes"),
        sha256 = json.getString("sha256"),
        schemaVersion = json.getInt("schemaVersion"),
        appVersion = json.getString("appVersion"),
        deviceName = json.getString("deviceName"),
    )

    // Each byte becomes two lowercase hex digits, with negative bytes printed as 80 to ff, giving
    // 64 characters in all.
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Returns the response body. A status outside 2xx throws the body's "error" text, or the status
     * when the body has none.
     */
    private suspend fun request(method: String, path: String, token: String? = null, body: JSONObject? = null): String =
        withContext(Dispatchers.IO) {
            val connection = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                // Both timeouts are in milliseconds: 15 seconds to connect and 60 seconds to read.
                connection.connectTimeout = 15_000
                connection.readTimeout = 60_000
                connection.setRequestProperty("Accept", "application/json")
                token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The body must be written before responseCode is read, because reading the
                    // status sends the request.
                    connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val status = connection.responseCode
                // Statuses below 400 read inputStream and the rest read errorStream. errorStream
                // can be null, and orEmpty then yields an empty string.
                val text = (if (status < 400) connection.inputStream else connection.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                // A 3xx reply is read through inputStream but still throws here.
                if (status !in 200..299) {
                    // Text that is not JSON, or has no "error" field, gives null, and so does a
                    // blank message; either way the HTTP status text is used instead.
                    val message = runCatching { JSONObject(text).getString("error") }.getOrNull()
                    throw IOException(message?.takeIf { it.isNotBlank() } ?: "云备份服务器错误（HTTP $status）")
                }
                text
            } finally {
                // The connection is released on success and on every throw.
                connection.disconnect()
            }
        }
}
