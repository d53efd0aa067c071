/*
 * Shared plumbing of the stand-in servers in stubs/ (not part of the app): an HTTP or HTTPS server
 * on this machine built on the JDK's com.sun.net.httpserver, with, for HTTPS, a self-signed
 * certificate for "localhost" that the JDK's keytool makes when the server starts.
 */
package io.torvoza.stubs

import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

class StubRequest(val method: String, val path: String, val query: Map<String, String>, val bearer: String?, val body: String)

class StubReply(val status: Int, val body: String = "", val contentType: String = "application/json; charset=utf-8")

fun jsonReply(status: Int, json: JSONObject) = StubReply(status, json.toString())

fun errorReply(status: Int, message: String) = jsonReply(status, JSONObject().put("error", message))

fun sha256Hex(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Serves every path through handle, one request at a time, until closed. */
class StubServer(tls: Boolean, port: Int = 0, private val handle: (StubRequest) -> StubReply) : AutoCloseable {
    private val certificate: KeyStore? = if (tls) selfSignedCertificate() else null
    private val server: HttpServer = if (certificate == null) {
        HttpServer.create(InetSocketAddress("localhost", port), 0)
    } else {
        HttpsServer.create(InetSocketAddress("localhost", port), 0).apply {
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(certificate, PASSWORD) }
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        }
    }

    val url = "${if (tls) "https" else "http"}://localhost:${server.address.port}"

    /** A TLS context that trusts this server's certificate: for tests, never for the app. */
    val clientSslContext: SSLContext by lazy {
        val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null)
            setCertificateEntry("stub", checkNotNull(certificate).getCertificate("stub"))
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
        SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
    }

    init {
        server.createContext("/") { exchange ->
            val reply = runCatching {
                val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
                }
                handle(
                    StubRequest(
                        method = exchange.requestMethod,
                        path = exchange.requestURI.path,
                        query = query,
                        bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "),
                        body = exchange.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8),
                    )
                )
            }.getOrElse { errorReply(400, it.message ?: it.javaClass.simpleName) }
            val bytes = reply.body.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", reply.contentType)
            exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private companion object {
        val PASSWORD = UUID.randomUUID().toString().toCharArray()

        fun selfSignedCertificate(): KeyStore {
            val dir = Files.createTempDirectory("stub-tls").toFile()
            val file = File(dir, "server.p12")
            try {
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                val process = ProcessBuilder(
                    keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                    "-keystore", file.path, "-storepass", String(PASSWORD), "-keypass", String(PASSWORD),
                ).redirectErrorStream(true).start()
                val output = process.inputStream.bufferedReader().readText()
                check(process.waitFor() == 0) { "keytool failed: $output" }
                return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD) } }
            } finally {
                dir.deleteRecursively()
            }
        }
    }
}
