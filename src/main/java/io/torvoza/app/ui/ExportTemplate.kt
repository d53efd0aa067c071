/*
 * Writes the blank wordbook template to the chosen Uri by delegating to exportWordbookTemplate.
 */
package io.torvoza.app.ui

import android.content.Context
import android.net.Uri
import io.torvoza.app.TorvoZaViewModel

suspend fun exportTemplate(
    context: Context,
    uri: Uri,
    model: TorvoZaViewModel,

) {
    exportWordbookTemplate(context, uri, model)
}
