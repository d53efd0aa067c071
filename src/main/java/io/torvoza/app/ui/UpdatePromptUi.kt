/*
 * Shows a modal dialog that offers an app update, built from an AppUpdateInfo and the installed
 * version name. The confirm button calls onOpen, and the dismiss button and any outside dismissal
 * both call onLater. The dialog keeps no state of its own, so it stays on screen until the caller
 * stops composing it after one of those callbacks.
 */
package io.torvoza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.torvoza.app.update.AppUpdateInfo

@Composable
fun AvailableUpdateDialog(
    info: AppUpdateInfo,
    currentVersionName: String,
    onOpen: () -> Unit,
    onLater: () -> Unit,
) {
    // onDismissRequest reuses onLater, so a back press or a tap outside counts the same as
    // pressing the later button.
    AlertDialog(
        onDismissRequest = onLater,
        confirmButton = { TextButton(onClick = onOpen) { Text("查看更新") } },
        dismissButton = { TextButton(onClick = onLater) { Text("稍后") } },
        title = { Text("发现新版本 ${info.versionName}") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "TorvoZa $currentVersionName 可以更新到 ${info.versionName}。",
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "建议先查看更新日志，再下载并覆盖安装。Android 会在安装前再次确认；同签名覆盖安装不会清除现有学习记录。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(8.dp))
                // take(12) shows only the first 12 characters of the hash, then an ellipsis; a
                // shorter hash is shown whole, still followed by the ellipsis.
                Text("安装包校验：SHA-256 ${info.sha256.take(12)}…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
    )
}
