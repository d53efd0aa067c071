/*
 * Stand-in for the app maker's update server (not part of the app), which the app's
 * update/UpdateChecker asks. It answers GET /api/update?applicationId=…&versionCode=… from the
 * version file it is given, read again at every request: a JSON object with applicationId,
 * versionCode, versionName, sha256 and page (the download page). Start by hand: see README.
 */
package io.torvoza.stubs

import java.io.File
import org.json.JSONObject

class UpdateServerStub(private val versionFile: File, port: Int = 0) : AutoCloseable {
    private val server = StubServer(tls = false, port = port) { request ->
        val latest = JSONObject(versionFile.readText())
        val versionCode = request.query["versionCode"]?.toIntOrNull()
        when {
            request.method != "GET" || request.path != "/api/update" -> errorReply(404, "没有这个接口")
            versionCode == null -> errorReply(400, "缺少 versionCode")
            request.query["applicationId"] != latest.getString("applicationId") -> errorReply(404, "未知的应用")
            latest.getInt("versionCode") <= versionCode -> jsonReply(200, JSONObject().put("available", false).put("versionCode", latest.getInt("versionCode")))
            else -> jsonReply(200, JSONObject(latest.toString()).put("available", true))
        }
    }
    val url = server.url

    override fun close() = server.close()
}

/** Arguments: the version file, then optionally the port (default 8788, the build's torvoza.updateBaseUrl). */
fun main(args: Array<String>) {
    val stub = UpdateServerStub(File(args[0]), args.getOrNull(1)?.toInt() ?: 8788)
    println("Update stand-in at ${stub.url}, answering from ${args[0]}")
}
