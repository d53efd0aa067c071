/*
 * Renders a cloud backup screen driven by the view model's cloudBackup, backupPreview and notice
 * state flows. When not signed in, it shows a login or register form. Once signed in, it shows
 * account usage, an auto-backup switch, action buttons and the list of stored backup versions.
 * Form fields and the pending delete choice live in local remembered state, while each network
 * action is handed to the view model, whose updated state comes back through collectAsState and
 * recomposes the screen. Restoring takes two steps: a row asks the view model to prepare a
 * preview, and a non-null preview opens a confirmation dialog.
 */
package io.torvoza.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import io.torvoza.app.TorvoZaViewModel
import io.torvoza.app.data.cloud.CloudBackupItem
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun CloudBackupScreen(vm: TorvoZaViewModel, navController: NavHostController) {
    val cloud by vm.cloudBackup.collectAsState()
    val preview by vm.backupPreview.collectAsState()
    val notice by vm.notice.collectAsState()
    var mode by remember { mutableStateOf(false) } // false = login, true = register
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var inviteCode by remember { mutableStateOf("") }
    // Holds the backup whose delete confirmation is open; null means no dialog is shown, and
    // confirm, cancel and outside dismissal all reset it to null.
    var pendingDelete by remember { mutableStateOf<CloudBackupItem?>(null) }

    // Keyed on cloud.username, so this runs on first composition and again whenever the signed-in
    // name changes. After sign-in it blanks the secret fields, so the remembered form comes back
    // empty if the user signs out while this composition is still alive.
    LaunchedEffect(cloud.username) {
        if (cloud.signedIn) {
            password = ""
            confirmPassword = ""
            inviteCode = ""
            // A null account means the quota data has not been loaded yet, so this fetches it
            // once; meanwhile the account card shows its loading text.
            if (cloud.account == null) vm.refreshCloudBackups()
        }
    }

    // Shown whenever the view model holds a preview. Dismissing by tapping outside uses the same
    // handler as the cancel button, so both close the dialog the same way.
    preview?.let { backup ->
        AlertDialog(
            onDismissRequest = CloudBackupCancelRestore(vm),
            confirmButton = { TextButton(onClick = CloudBackupConfirmRestore(vm)) { confirmRestoreLabel() } },
            dismissButton = { TextButton(onClick = CloudBackupCancelRestore(vm)) { cancelLabel() } },
            title = { restoreDialogTitle() },
            text = {
                val status = if (backup.integrityVerified) {
                    "SHA-256 完整性校验通过"
                } else {
                    "旧格式备份"
                }
                Text(
                    "${backup.wordbooks} 本词书 · ${backup.words} 个词 · ${backup.studyEvents} 条学习记录 · ${backup.unresolvedWrong} 个未解决错题。$status。" +
                        "恢复会原子替换当前 Native 数据。"
                )
            },
        )
    }

    // The confirm button deletes by the id captured in this dialog, then clears pendingDelete
    // immediately after the call so the dialog closes.
    pendingDelete?.let { backup ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    vm.deleteCloudBackup(backup.id)
                    pendingDelete = null
                }) { deleteConfirmLabel() }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { cancelLabel() } },
            title = { deleteDialogTitle() },
            text = { deleteDialogText() },
        )
    }

    // Scroll is applied before padding, so the padding belongs to the scrolled content and moves
    // with it rather than staying fixed at the edges.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 18.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The back control is a text glyph with a 44dp touch area; the semantics description
            // gives screen readers a label for it.
            Text("‹", Modifier.size(44.dp).clickable { navController.popBackStack() }.semantics { contentDescription = "返回" }, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineMedium)
            Text("云备份", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
        }
        Text("本地学习不需要账号；云备份注册需要邀请码。", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(20.dp))

        // Only cloud.signedIn chooses between the sign-in form and the account view; the local
        // form state is kept either way.
        if (!cloud.signedIn) {
            CloudCard {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The tabs only flip mode. Typed values survive the switch, so hidden
                    // register-only fields keep their contents and count again when register mode
                    // returns.
                    TextButton(onClick = { mode = false }, modifier = Modifier.weight(1f)) { loginTabLabel() }
                    TextButton(onClick = { mode = true }, modifier = Modifier.weight(1f)) { registerTabLabel() }
                }
                OutlinedTextField(
                    username,
                    { username = it.trim().take(32) },
                    label = { usernameLabel() },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = "云备份账号" },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                )
                OutlinedTextField(
                    password,
                    { password = it.take(128) },
                    label = { passwordLabel() },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = "云备份密码" },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                )
                if (mode) {
                    OutlinedTextField(
                        confirmPassword,
                        { confirmPassword = it.take(128) },
                        label = { confirmPasswordLabel() },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth().semantics { contentDescription = "确认云备份密码" },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    )
                    OutlinedTextField(
                        inviteCode,
                        { inviteCode = it.uppercase().take(48) },
                        label = { inviteCodeLabel() },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().semantics { contentDescription = "云备份邀请码" },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    )
                    Text("邀请码仅用于首次注册；以后使用账号密码登录。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // Login needs a username of at least 3 characters and a password of at least 8.
                // Registering also needs the two passwords to match and a non-blank invite code.
                // For example, "bob" with "secret12" can log in, but "ab" with any password
                // cannot.
                val canSubmit = username.length >= 3 && password.length >= 8 && (!mode || (password == confirmPassword && inviteCode.isNotBlank()))
                // The click is disabled while loading as well as when canSubmit is false. The
                // current mode decides at click time whether the view model registers or logs in
                // with the trimmed username.
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable(enabled = canSubmit && !cloud.loading) { if (mode) vm.cloudRegister(username, password, inviteCode) else vm.cloudLogin(username, password) }.semantics { contentDescription = if (mode) "注册云备份账号" else "登录云备份" },
                    shape = RoundedCornerShape(12.dp),
                    color = if (canSubmit) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Box(Modifier.fillMaxWidth().padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
                        // While loading, a spinner replaces the button label, so the button's
                        // colour can still look active even though the click is disabled.
                        if (cloud.loading) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp) else Text(if (mode) "注册并登录" else "登录", color = if (canSubmit) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        } else {
            CloudCard {
                // orEmpty renders a blank title if the state reports signed in without a username.
                Text(cloud.username.orEmpty(), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Medium)
                val account = cloud.account
                Text(
                    if (account == null) "正在读取空间信息…" else "已使用 ${formatCloudBytes(account.usedBytes)} / ${formatCloudBytes(account.quotaBytes)} · ${account.backupCount} 个版本",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("每日自动备份")
                        Text("联网时后台保存；学习过程不等待网络", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // The switch is driven by cloud.autoBackupEnabled rather than local state, so
                    // it only moves once the view model updates that flag.
                    Switch(
                        checked = cloud.autoBackupEnabled,
                        onCheckedChange = CloudBackupSetAutoBackup(vm),
                    )
                }
                // All three actions are disabled while loading, so no second request can start
                // from these buttons while one is in flight.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TextButton(onClick = CloudBackupRefresh(vm), enabled = !cloud.loading) { refreshLabel() }
                    TextButton(onClick = CloudBackupUpload(vm), enabled = !cloud.loading) { uploadLabel() }
                    TextButton(onClick = CloudBackupLogout(vm), enabled = !cloud.loading) { logoutLabel() }
                    if (cloud.loading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                }
            }
            Spacer(Modifier.height(20.dp))
            Text("历史版本", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // The empty-list card is hidden while loading, so a refresh in progress does not
            // briefly claim there are no backups.
            if (cloud.backups.isEmpty() && !cloud.loading) CloudCard { noBackupsText() }
            cloud.backups.forEach { item ->
                CloudBackupRow(item = item, restore = { vm.prepareCloudBackupRestore(item.id) }, delete = { pendingDelete = item })
                Spacer(Modifier.height(8.dp))
            }
        }

        // Message, error and notice are independent, and any combination can show at once, in this
        // order, each only when non-null.
        cloud.message?.let {
            Text(it, modifier = Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.primary)
        }
        cloud.error?.let {
            Text(it, modifier = Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error)
        }
        notice?.let {
            Text(it, modifier = Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(32.dp))
    }
}

/**
 * The shared card container: a full-width surface with 16dp rounded corners, whose content is laid
 * out in a padded column with 12dp gaps between children.
 */
@Composable
private fun CloudCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            content()
        }
    }
}

/**
 * One card per stored version, showing its creation time, size, device, schema version and the
 * first 12 characters of its SHA-256 value, followed by restore and delete buttons that just
 * invoke the callbacks they are given.
 */
@Composable
private fun CloudBackupRow(item: CloudBackupItem, restore: () -> Unit, delete: () -> Unit) {
    CloudCard {
        Text(formatCloudTime(item.createdAt), fontWeight = FontWeight.Medium)
        Text("${formatCloudBytes(item.sizeBytes)} · ${item.deviceName} · v${item.schemaVersion}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Text("SHA-256 ${item.sha256.take(12)}…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = restore) { restoreLabel() }
            TextButton(onClick = delete) { deleteLabel() }
        }
    }
}

/**
 * Uses 1024-based steps with one decimal: 1023 gives "1023 B", 1536 gives "1.5 KB", and 1048576
 * gives "1.0 MB". Formatting uses the default locale, so the decimal separator can be a comma.
 */
private fun formatCloudBytes(bytes: Long): String = when {
    bytes >= 1024L * 1024L -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
    bytes >= 1024L -> "%.1f KB".format(bytes / 1024.0)
    else -> "${bytes} B"
}

/**
 * Treats the value as seconds since the epoch and formats it in the device's time zone; 0 becomes
 * "1970-01-01 00:00" on a device set to UTC.
 */
private fun formatCloudTime(epochSeconds: Long): String =
    Instant.ofEpochSecond(epochSeconds)
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

// The screen's fixed texts, from CloudBackupScreenTexts.
@Composable private fun RowScope.confirmRestoreLabel() = CloudBackupScreenTexts.confirmRestoreLabel(this)
@Composable private fun RowScope.cancelLabel() = CloudBackupScreenTexts.cancelLabel(this)
/**
 * Wrappers without a receiver serve the dialog title and text slots and the text-field label
 * slots, which provide no layout scope. The ones with a RowScope or ColumnScope receiver pass
 * their scope on to the texts object.
 */
@Composable private fun restoreDialogTitle() = CloudBackupScreenTexts.restoreDialogTitle()
@Composable private fun RowScope.deleteConfirmLabel() = CloudBackupScreenTexts.deleteConfirmLabel(this)
@Composable private fun deleteDialogTitle() = CloudBackupScreenTexts.deleteDialogTitle()
@Composable private fun deleteDialogText() = CloudBackupScreenTexts.deleteDialogText()
@Composable private fun RowScope.loginTabLabel() = CloudBackupScreenTexts.loginTabLabel(this)
@Composable private fun RowScope.registerTabLabel() = CloudBackupScreenTexts.registerTabLabel(this)
@Composable private fun usernameLabel() = CloudBackupScreenTexts.usernameLabel()
@Composable private fun passwordLabel() = CloudBackupScreenTexts.passwordLabel()
@Composable private fun confirmPasswordLabel() = CloudBackupScreenTexts.confirmPasswordLabel()
@Composable private fun inviteCodeLabel() = CloudBackupScreenTexts.inviteCodeLabel()
@Composable private fun RowScope.refreshLabel() = CloudBackupScreenTexts.refreshLabel(this)
@Composable private fun RowScope.uploadLabel() = CloudBackupScreenTexts.uploadLabel(this)
@Composable private fun RowScope.logoutLabel() = CloudBackupScreenTexts.logoutLabel(this)
@Composable private fun ColumnScope.noBackupsText() = CloudBackupScreenTexts.noBackupsText(this)
@Composable private fun RowScope.restoreLabel() = CloudBackupScreenTexts.restoreLabel(this)
@Composable private fun RowScope.deleteLabel() = CloudBackupScreenTexts.deleteLabel(this)
