package io.torvoza.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Every val holds a composable lambda that captures no state. It is built once when the object
 * first loads, so callers get the same instance on every recomposition.
 * (The inner object is not named CloudBackupScreenKt: the Compose compiler makes
 * ComposableSingletons$CloudBackupScreenKt itself.)
 */
internal object ComposableSingletons {
    internal object CloudBackupScreenTexts {
        /**
         * The RowScope receiver matches Material3 button content slots such as Button and
         * TextButton. A RowScope lambda cannot be passed where a plain () -> Unit is expected.
         */
        val lambda_1141581957: @Composable RowScope.() -> Unit = @Composable {
            Text("取消")
        }

        /**
         * Having no receiver, this fits slots typed () -> Unit, such as text field labels and
         * dialog titles.
         */
        val lambda_1689365942: @Composable () -> Unit = @Composable {
            Text("确认密码")
        }

        val lambda_797837402: @Composable () -> Unit = @Composable {
            Text("密码")
        }

        val lambda_341623537: @Composable () -> Unit = @Composable {
            Text("账号")
        }

        val lambda_1398930465: @Composable () -> Unit = @Composable {
            Text("邀请码")
        }

        val lambda_1831951946: @Composable RowScope.() -> Unit = @Composable {
            Text("登录")
        }

        val lambda_410036045: @Composable RowScope.() -> Unit = @Composable {
            Text("邀请码注册")
        }

        val lambda_1450624388: @Composable RowScope.() -> Unit = @Composable {
            Text("立即备份")
        }

        val lambda_878570069: @Composable RowScope.() -> Unit = @Composable {
            Text("删除")
        }

        val lambda_1594771764: @Composable RowScope.() -> Unit = @Composable {
            Text("恢复")
        }

        val lambda_463532613: @Composable () -> Unit = @Composable {
            Text("恢复这份云备份？")
        }

        val lambda_337322817: @Composable () -> Unit = @Composable {
            Text("只删除服务器上的这个历史版本，不影响手机本地数据。")
        }

        val lambda_407203476: @Composable RowScope.() -> Unit = @Composable {
            Text("确认恢复")
        }

        val lambda_1215166535: @Composable RowScope.() -> Unit = @Composable {
            Text("删除")
        }

        val lambda_880439126: @Composable RowScope.() -> Unit = @Composable {
            Text("取消")
        }

        val lambda_1846953120: @Composable () -> Unit = @Composable {
            Text("删除云端备份？")
        }

        val lambda_602354917: @Composable RowScope.() -> Unit = @Composable {
            Text("刷新")
        }

        /**
         * The colour is read from MaterialTheme each time this composes, so it follows the active
         * colour scheme.
         */
        val lambda_1079357935: @Composable ColumnScope.() -> Unit = @Composable {
            Text(
                "还没有云备份。点击“立即备份”保存第一个版本。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        val lambda_1803496260: @Composable RowScope.() -> Unit = @Composable {
            Text("退出登录")
        }
    }
}
