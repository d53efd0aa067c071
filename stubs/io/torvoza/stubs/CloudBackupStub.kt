/*
 * Stand-in for the app maker's cloud backup server (not part of the app), which the app's
 * data/cloud/CloudBackupApi talks to. Accounts register with the invite code this server is
 * given, sign in for bearer tokens that expire after tokenTtlSeconds, and keep backups within a
 * per-account quota; an upload whose SHA-256 matches a stored backup is reported as not created.
 * Everything is kept in memory. Start by hand: see README.
 */
package io.torvoza.stubs

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class CloudBackupStub(
    private val inviteCode: String,
    private val quotaBytes: Long = 20L * 1024 * 1024,
    private val tokenTtlSeconds: Long = 30L * 24 * 60 * 60,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
    port: Int = 0,
) : AutoCloseable {
    private class Backup(val id: String, val createdAt: Long, val content: String, val sha256: String, val appVersion: String, val deviceName: String)

    private class Account(val username: String, val salt: String, val passwordHash: String) {
        val backups = mutableListOf<Backup>()
        val usedBytes get() = backups.sumOf { it.content.toByteArray().size.toLong() }
    }

    private class Token(val username: String, val expiresAt: Long)

    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Token>()
    private val server = StubServer(tls = false, port = port, handle = ::handle)
    val url = server.url

    override fun close() = server.close()

    private fun handle(request: StubRequest): StubReply {
        val route = "${request.method} ${request.path}"
        if (route == "POST /api/register" || route == "POST /api/login") {
            val body = JSONObject(request.body)
            val username = body.optString("username").trim()
            val password = body.optString("password")
            if (route == "POST /api/register") {
                if (body.optString("inviteCode") != inviteCode) return errorReply(403, "邀请码无效")
                if (username.isEmpty() || password.isEmpty()) return errorReply(400, "用户名和密码不能为空")
                if (username in accounts) return errorReply(409, "用户名已被注册")
                val salt = UUID.randomUUID().toString()
                accounts[username] = Account(username, salt, sha256Hex("$salt:$password".toByteArray()))
            }
            val account = accounts[username]?.takeIf { it.passwordHash == sha256Hex("${it.salt}:$password".toByteArray()) }
                ?: return errorReply(401, "用户名或密码错误")
            val token = Token(account.username, clock() + tokenTtlSeconds)
            val id = UUID.randomUUID().toString().replace("-", "")
            tokens[id] = token
            return jsonReply(if (route == "POST /api/register") 201 else 200, JSONObject().put("token", id).put("expiresAt", token.expiresAt).put("account", account.toJson()))
        }
        val token = request.bearer?.let { tokens[it] }
        if (token == null || token.expiresAt <= clock()) {
            request.bearer?.let { tokens.remove(it) }
            return errorReply(401, "登录已过期，请重新登录")
        }
        val account = accounts.getValue(token.username)
        val backup = account.backups.find { it.id == request.path.removePrefix("/api/backups/") }
        return when {
            route == "POST /api/logout" -> StubReply(204).also { tokens.remove(request.bearer) }
            route == "GET /api/backups" -> jsonReply(
                200,
                JSONObject().put("account", account.toJson())
                    .put("backups", JSONArray(account.backups.sortedByDescending { it.createdAt }.map { it.toJson() })),
            )
            route == "POST /api/backups" -> upload(account, JSONObject(request.body))
            !request.path.startsWith("/api/backups/") -> errorReply(404, "没有这个接口")
            backup == null -> errorReply(404, "备份不存在")
            request.method == "GET" -> StubReply(200, backup.content)
            request.method == "DELETE" -> jsonReply(200, JSONObject().put("account", account.also { it.backups.remove(backup) }.toJson()))
            else -> errorReply(405, "不支持的请求")
        }
    }

    private fun upload(account: Account, body: JSONObject): StubReply {
        val content = body.getString("backup")
        val size = content.toByteArray().size
        val sha256 = sha256Hex(content.toByteArray())
        account.backups.find { it.sha256 == sha256 }?.let { same ->
            return jsonReply(200, JSONObject().put("created", false).put("backup", same.toJson()).put("account", account.toJson()))
        }
        if (account.usedBytes + size > quotaBytes) return errorReply(413, "云端空间不足，请先删除旧备份")
        val backup = Backup(UUID.randomUUID().toString(), clock(), content, sha256, body.optString("appVersion"), body.optString("deviceName"))
        account.backups += backup
        return jsonReply(201, JSONObject().put("created", true).put("backup", backup.toJson()).put("account", account.toJson()))
    }

    private fun Account.toJson() = JSONObject()
        .put("username", username)
        .put("quotaBytes", quotaBytes)
        .put("usedBytes", usedBytes)
        .put("backupCount", backups.size)

    private fun Backup.toJson() = JSONObject()
        .put("id", id)
        .put("createdAt", createdAt)
        .put("sizeBytes", content.toByteArray().size)
        .put("sha256", sha256)
        .put("schemaVersion", runCatching { JSONObject(content).optInt("schemaVersion") }.getOrDefault(0))
        .put("appVersion", appVersion)
        .put("deviceName", deviceName)
}

/** Arguments: invite code, then optionally the port (default 8787, the build's torvoza.cloudBaseUrl). */
fun main(args: Array<String>) {
    val stub = CloudBackupStub(inviteCode = args[0], port = args.getOrNull(1)?.toInt() ?: 8787)
    println("Cloud backup stand-in at ${stub.url}, invite code ${args[0]}")
}
