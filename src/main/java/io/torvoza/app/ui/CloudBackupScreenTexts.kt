package io.torvoza.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Every val holds a composable lambda that captures no state. It is built once when the object
 * first loads, so callers get the same instance on every recomposition.
 */
internal object CloudBackupScreenTexts {
    /**
     * The RowScope receiver matches Material3 button content slots such as Button and
     * TextButton. A RowScope lambda cannot be passed where a plain () -> Unit is expected.
     */
    val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("取消")
    }

    /**
     * Having no receiver, this fits slots typed () -> Unit, such as text field labels and
     * dialog titles.
     */
    val confirmPasswordLabel: @Composable () -> Unit = @Composable {
        Text("确认密码")
    }

    val passwordLabel: @Composable () -> Unit = @Composable {
        Text("密码")
    }

    val usernameLabel: @Composable () -> Unit = @Composable {
        Text("账号")
    }

    val inviteCodeLabel: @Composable () -> Unit = @Composable {
        Text("邀请码")
    }

    val loginTabLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("登录")
    }

    val registerTabLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("邀请码注册")
    }

    val uploadLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("立即备份")
    }

    val deleteLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("删除")
    }

    val restoreLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("恢复")
    }

    val restoreDialogTitle: @Composable () -> Unit = @Composable {
        Text("恢复这份云备份？")
    }

    val deleteDialogText: @Composable () -> Unit = @Composable {
        Text("只删除服务器上的这个历史版本，不影响手机本地数据。")
    }

    val confirmRestoreLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("确认恢复")
    }

    val deleteConfirmLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("删除")
    }

    val deleteCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("取消")
    }

    val deleteDialogTitle: @Composable () -> Unit = @Composable {
        Text("删除云端备份？")
    }

    val refreshLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("刷新")
    }

    /**
     * The colour is read from MaterialTheme each time this composes, so it follows the active
     * colour scheme.
     */
    val noBackupsText: @Composable ColumnScope.() -> Unit = @Composable {
        Text(
            "还没有云备份。点击“立即备份”保存第一个版本。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    val logoutLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("退出登录")
    }
}
