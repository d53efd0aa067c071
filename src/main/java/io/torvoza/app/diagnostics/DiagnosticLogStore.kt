package io.torvoza.app.diagnostics

import android.content.Context
import java.io.File
import java.time.Instant

/**
 * The app's diagnostics log and crash report, kept as files in the app's private storage.
 * Records made before initialize are held in memory and written once the folder is known.
 */
object DiagnosticLogStore {
    private const val LOG_FILE = "diagnostics.log"
    private const val CRASH_FILE = "crash-report.txt"
    private val lock = Any()
    private val early = mutableListOf<String>()
    @Volatile private var directory: File? = null

    fun initialize(context: Context) {
        synchronized(lock) {
            directory = context.applicationContext.filesDir
            early.forEach(::append)
            early.clear()
        }
    }

    /** An uncaught crash writes a report with the build line, then goes on to the previous handler. */
    fun installCrashHandler(buildLine: String) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                record("CRASH", "${error.javaClass.name}: ${error.message}")
                directory?.let { File(it, CRASH_FILE).writeText("$buildLine\nthread=${thread.name}\n${error.stackTraceToString()}") }
            }
            previous?.uncaughtException(thread, error)
        }
    }

    fun record(event: String, detail: String = "") {
        val line = "${Instant.now()} $event $detail".trimEnd()
        synchronized(lock) { if (directory == null) early += line else append(line) }
    }

    /** The report of the last crash, once: it is deleted as it is read. */
    fun consumeCrashReport(): String? = synchronized(lock) {
        val file = directory?.let { File(it, CRASH_FILE) }?.takeIf(File::exists) ?: return null
        file.readText().also { file.delete() }
    }

    fun read(): String = synchronized(lock) {
        directory?.let { File(it, LOG_FILE) }?.takeIf(File::exists)?.readText() ?: early.joinToString("\n")
    }

    fun clear() {
        synchronized(lock) {
            early.clear()
            directory?.let { File(it, LOG_FILE).delete() }
        }
    }

    private fun append(line: String) {
        File(directory, LOG_FILE).appendText(line + "\n")
    }
}
