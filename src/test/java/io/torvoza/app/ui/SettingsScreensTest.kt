/*
 * Robolectric tests that drive the settings tab and its pages through the running app's Compose
 * UI, then check both the screen and the view model's state flows. Taps go through small helpers
 * that scroll a node into view first. Asynchronous effects, such as stored settings, scheduled
 * alarms, backups and calls to local stub servers, are awaited with waitUntil polling the view
 * model instead of fixed sleeps. Permission requests, document pickers and outside intents that
 * the UI starts are answered or inspected through Robolectric shadows of the activity and system
 * services.
 */
package io.torvoza.app.ui

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import io.torvoza.app.BuildIdentity
import io.torvoza.app.MainActivityHarness
import io.torvoza.app.reminder.ReminderReceiver
import io.torvoza.stubs.CloudBackupStub
import io.torvoza.stubs.UpdateServerStub
import java.io.File
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The settings tab and its pages in the running app, with a fresh database and DataStore per test. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingsScreensTest : MainActivityHarness() {
    /**
     * A getter, not a stored value, so each read inside a waitUntil block sees the latest
     * settings.
     */
    private val settings get() = vm.settings.value

    private fun openSettings() {
        // Waits for the home screen first, so the settings tab exists before it is tapped.
        awaitHome()
        compose.onNodeWithText("设置").performClick()
    }

    private fun open(page: String) {
        openSettings()
        // Scrolls the page entry into view before tapping it.
        compose.onNodeWithText(page).performScrollTo().performClick()
    }

    /**
     * onNodeWithText needs exactly one match, so any label passed to click must be unique on the
     * current page.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Answers the document picker the last click opened with a file. */
    private fun pick(file: File) {
        // Takes the intent that the last click started for a result, which is the document picker.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        // Delivers an OK result on the UI thread, with the file's URI as its data.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
    }

    @Test
    fun eachPageOpensFromSettingsAndTheLearningTargetsShowOnHome() {
        openSettings()
        // Each page opens, and the back control returns to the list so the next page can be found.
        listOf("学习", "提醒", "AI 伴学", "数据与备份", "云备份", "外观", "关于").forEach { page ->
            click(page)
            compose.onNodeWithContentDescription("返回").performClick()
        }
        click("学习")
        // The first plus and the second minus step the two daily targets; the wait below shows
        // they end at 25 new words and 5 reviews.
        compose.onAllNodesWithText("＋")[0].performClick()
        compose.onAllNodesWithText("−")[1].performClick()
        // Turns spelling after wrong answers off and makes correct answers wait for a tap.
        click("不拼写")
        click("点击后才继续")
        // Sets the feedback slider straight to 2000 through its semantics action instead of
        // dragging it.
        compose.onNodeWithContentDescription("停留时间").performSemanticsAction(SemanticsActions.SetProgress) { it(2000f) }
        // All five changes must be stored before the test leaves the page.
        compose.waitUntil(10_000) {
            settings.dailyNewTarget == 25 && settings.dailyReviewTarget == 5 &&
                settings.wrongSpellingMode == "off" && settings.manualContinueCorrect && settings.correctFeedbackMs == 2000
        }
        compose.onNodeWithText("25").assertIsDisplayed()
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("今日").performClick()
        // Home shows the new targets as progress out of 25 and out of 5.
        compose.onNodeWithText("0 / 25").assertIsDisplayed()
        compose.onNodeWithText("0 / 5").assertIsDisplayed()
    }

    @Test
    fun reminderAsksForNotificationsThenKeepsTheTimePickedOnTheWheels() {
        open("提醒")
        // The default reminder waits for the notification permission, so it shows off with the reason.
        compose.onNodeWithText("每日提醒默认设为 20:00；授予通知权限后生效").assertIsDisplayed()
        // Turning the reminder on asks for the notification permission and nothing else.
        click("每天提醒我学习")
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // Robolectric shows no permission dialog, so the test grants the permission and calls the
        // result callback itself with the same request code.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.runOnUiThread { compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)) }
        compose.onNodeWithText("提醒当前可用").assertIsDisplayed()
        // Each read goes through compose.activity, which lets the main looper run while the test waits.
        fun reminderAlarms() = shadowOf(compose.activity.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .filter { shadowOf(it.operation).savedIntent.component?.className == ReminderReceiver::class.java.name }
        // Granting the permission schedules exactly one alarm aimed at the reminder receiver.
        compose.waitUntil(10_000) { reminderAlarms().size == 1 }

        click("选择")
        // The wheels describe each hour and minute by content description. Picking 21 and 5 stores
        // "21:05", with the minute padded to two digits.
        compose.onNodeWithContentDescription("时 21").performClick()
        compose.onNodeWithContentDescription("分 5").performClick()
        compose.onNodeWithText("保存").performClick()
        compose.waitUntil(10_000) { settings.reminderTime == "21:05" }
        compose.onNodeWithText("提醒时间 21:05").assertIsDisplayed()

        click("发送测试通知")
        val notifications = shadowOf(compose.activity.getSystemService(NotificationManager::class.java)).allNotifications
        // The test notification is the only one posted, and its title is read through the
        // notification's shadow.
        assertEquals("TorvoZa 提醒测试", shadowOf(notifications.single()).contentTitle)
        click("打开系统通知设置")
        // The settings link opens the system's per-app notification settings.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)

        click("每天提醒我学习")
        // Turning the reminder off both clears the setting and cancels the alarm.
        compose.waitUntil(10_000) { !settings.reminderEnabled && reminderAlarms().isEmpty() }
    }

    @Test
    fun aiPageSavesTheRemoteCompanionAndItsPersonaAndDeletesTheKey() {
        open("AI 伴学")
        click("启用在线 AI 伴学")
        click("通义千问")
        click("qwen-turbo")
        click("保存配置")
        // Saving without a key is refused, and the error appears both in the study state and on
        // the page.
        compose.waitUntil(10_000) { vm.study.value.lastError != null }
        compose.onNodeWithText("请填写 API Key").performScrollTo().assertIsDisplayed()
        // The key field is the only text field on the page, so hasSetTextAction finds it alone.
        compose.onNode(hasSetTextAction()).performTextInput("sk-test")
        click("保存配置")
        // The second save stores the provider, the model and the enabled flag together with the
        // key.
        compose.waitUntil(10_000) { settings.aiRemoteEnabled && settings.aiProvider == "qwen" && settings.aiModel == "qwen-turbo" && vm.aiHasApiKey.value }
        compose.onNodeWithText("请填写 API Key").assertDoesNotExist()
        click("应试教练")
        compose.waitUntil(10_000) { settings.aiPersona == "exam" }
        click("删除本机 API Key")
        // Once no key is stored, the delete button hides itself.
        compose.waitUntil(10_000) { !vm.aiHasApiKey.value }
        compose.onNodeWithText("删除本机 API Key").assertDoesNotExist()
    }

    @Test
    fun backupExportedHereRestoresAfterItsPreviewAndAnOldBackupIsAdded() {
        open("数据与备份")
        compose.onNodeWithText("还没有导出过备份").assertIsDisplayed()
        val backup = File(compose.activity.cacheDir, "backup.json")
        click("导出")
        pick(backup)
        // Exporting writes to the picked file and records when the last successful backup
        // happened.
        compose.waitUntil(10_000) { vm.backupStatus.value.lastSuccessfulBackupAt != null }
        // The file carries the native backup marker.
        assertTrue(backup.readText().contains("torvoza-native-backup"))
        compose.onNodeWithText("还没有导出过备份").assertDoesNotExist()

        // A book created after the export must vanish when the backup is restored, which shows
        // that the restore replaces data rather than merging it.
        vm.createWordbook("导出之后")
        compose.waitUntil(10_000) { vm.wordbooks.value.any { it.name == "导出之后" } }
        // The first file button belongs to the native backup and the second to the older backup
        // format.
        compose.onAllNodesWithText("选择文件")[0].performScrollTo().performClick()
        pick(backup)
        // The restore waits for its preview, then for confirmation.
        compose.waitUntil(10_000) { vm.backupPreview.value != null }
        compose.onNodeWithText("恢复这份备份？").assertIsDisplayed()
        compose.onNodeWithText("确认恢复").performClick()
        compose.waitUntil(10_000) { vm.wordbooks.value.none { it.name == "导出之后" } }

        val legacy = File(compose.activity.cacheDir, "old.json")
        // An old-format backup with one book holding one word, plus a sessions list.
        legacy.writeText("""{"wordbooks":[{"id":"old","name":"旧词书","words":[{"word":"apple","meaning":"苹果"}]}],"sessions":[]}""")
        compose.onAllNodesWithText("选择文件")[1].performScrollTo().performClick()
        pick(legacy)
        compose.waitUntil(10_000) { vm.legacyBackupPreview.value != null }
        // The preview counts books, words and wrong answers, says only data not already present is
        // added, and lists sessions as not imported.
        compose.onNodeWithText("1 本词书 · 1 个词 · 0 个错题。只添加现有数据里没有的内容。不导入：sessions。").assertIsDisplayed()
        compose.onNodeWithText("确认增量导入").performClick()
        // The old book is added alongside the existing books.
        compose.waitUntil(10_000) { vm.wordbooks.value.any { it.name == "旧词书" } }
    }

    @Test
    fun cloudPageRegistersAndBacksUpAgainstTheServer() {
        // The stub server accepts this invite code on port 8787 and is closed when the block ends.
        CloudBackupStub("INVITE-7", port = 8787).use {
            open("云备份")
            click("邀请码注册")
            compose.onNodeWithContentDescription("云备份账号").performTextInput("reader")
            compose.onNodeWithContentDescription("云备份密码").performTextInput("secret-pass")
            compose.onNodeWithContentDescription("确认云备份密码").performTextInput("secret-pass")
            compose.onNodeWithContentDescription("云备份邀请码").performTextInput("INVITE-7")
            // Registration takes the account, the password, its confirmation and the invite code,
            // and leaves the account signed in.
            compose.onNodeWithContentDescription("注册云备份账号").performScrollTo().performClick()
            compose.waitUntil(10_000) { vm.cloudBackup.value.account != null && !vm.cloudBackup.value.loading }
            // A new account starts with no backups.
            compose.onNodeWithText("还没有云备份。点击“立即备份”保存第一个版本。").assertIsDisplayed()
            click("立即备份")
            // Backing up lists exactly one version, and the restore action appears for it.
            compose.waitUntil(10_000) { vm.cloudBackup.value.backups.size == 1 && !vm.cloudBackup.value.loading }
            compose.onNodeWithText("恢复").assertIsDisplayed()
            // Signed out, the same account signs in again and finds its backup.
            click("退出登录")
            compose.onAllNodesWithText("登录")[0].performClick()
            // Only the password is typed at sign-in; the account name is not entered again.
            compose.onNodeWithContentDescription("云备份密码").performTextInput("secret-pass")
            compose.onNodeWithContentDescription("登录云备份").performClick()
            // The backup made before signing out is listed again after signing in.
            compose.waitUntil(10_000) { vm.cloudBackup.value.backups.size == 1 && !vm.cloudBackup.value.loading }
            compose.onNodeWithText("恢复").assertIsDisplayed()
        }
    }

    @Test
    fun darkThemeChangesTheColoursAndTheBackgroundIsChosenAndCleared() {
        open("外观")
        // Samples the pixel at (4, 4) of a full-screen capture, which relies on the NATIVE
        // graphics mode set on the class.
        fun corner() = compose.onRoot().captureToImage().asAndroidBitmap().getPixel(4, 4)
        val light = corner()
        click("深色")
        compose.waitUntil(10_000) { settings.themeMode == "dark" }
        val dark = corner()
        // Dark mode changes the background colour at that corner.
        assertNotEquals(light, dark)
        // The page title is drawn in the theme's light on-background colour.
        val title = compose.onNodeWithText("外观").captureToImage().asAndroidBitmap()
        // At least one pixel of the title has a red channel above 0xC0, so the title text is drawn
        // light.
        assertTrue((0 until title.width).any { x -> (0 until title.height).any { y -> Color.red(title.getPixel(x, y)) > 0xC0 } })

        val picture = File(compose.activity.cacheDir, "background.png")
        // An 8 × 8 solid red PNG to use as the custom background.
        picture.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        click("选择")
        pick(picture)
        // The picture, read in the background, shows over the theme's colour.
        compose.waitUntil(10_000) { settings.customBackgroundUri == Uri.fromFile(picture).toString() && corner() != dark }
        compose.onNodeWithContentDescription("不透明度").performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        // The float is compared within a tolerance instead of by equality.
        compose.waitUntil(10_000) { abs(settings.customBackgroundOpacity - 0.5f) < 0.001f }
        click("清除")
        // Clearing removes the stored URI.
        compose.waitUntil(10_000) { settings.customBackgroundUri == null }
    }

    @Test
    fun aboutChecksTheUpdateServerAndKeepsTheDiagnosticsLog() {
        // A version file for one build above the running one, carrying this app's id, so the
        // server offers an update.
        val versionFile = File(compose.activity.filesDir, "version.json")
        val next = BuildIdentity.versionCode + 1
        versionFile.writeText("""{"applicationId":"${BuildIdentity.applicationId}","versionCode":$next,"versionName":"1.$next.0","sha256":"ab","page":"https://downloads.example/$next"}""")
        // The silent check at start has run against no server before this one starts.
        compose.waitUntil(10_000) { !vm.update.value.checking }
        // The stub serves that file on port 8788 until the block closes it.
        UpdateServerStub(versionFile, port = 8788).use {
            open("关于")
            click("检查")
            compose.waitUntil(10_000) { vm.update.value.available != null }
            // The offered version name is shown.
            compose.onNodeWithText("发现 1.$next.0").assertIsDisplayed()
            click("前往下载页")
            // The download button opens the page URL from the version file.
            assertEquals("https://downloads.example/$next", shadowOf(compose.activity).nextStartedActivity.dataString)
        }
        // After the stub is gone, the diagnostics log still holds the update check's result.
        click("刷新")
        compose.onNode(hasText("UPDATE_AVAILABLE", substring = true)).assertIsDisplayed()
        click("复制")
        // Copying puts the log on the clipboard, and the wait allows for the copy to land.
        compose.waitUntil(10_000) {
            compose.activity.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.contains("UPDATE_AVAILABLE") == true
        }
        // Clearing empties the log, and the empty notice appears.
        click("清除")
        compose.onNodeWithText("暂无诊断记录").assertIsDisplayed()
    }
}
