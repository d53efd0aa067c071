/*
 * Asks the createBackup callback for the backup JSON, writes it as UTF-8 to the document at the
 * Uri on the IO dispatcher, then calls recordSuccess.
 */
package io.torvoza.app.data.export

import android.content.ContentResolver
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object BackupDocumentExporter {
    suspend fun export(
        resolver: ContentResolver,
        uri: Uri,
        createBackup: suspend () -> String,
        recordSuccess: suspend () -> Unit,
    ) {
        val backupJson = createBackup()
        withContext(Dispatchers.IO) {
            // Mode "wt" truncates old content first; a null stream throws, so recordSuccess is
            // then skipped.
            val stream = resolver.openOutputStream(uri, "wt") ?: error("无法写入备份文件")
            stream.bufferedWriter(Charsets.UTF_8).use { writer ->
                writer.write(backupJson)
            }
        }
        recordSuccess()
    }
}
