package io.torvoza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda lives in this object so it is built once and the same instance is reused everywhere.
 * (Not named ComposableSingletons$WordbookTransferUiKt: the Compose compiler makes that class itself.)
 */
internal object WordbookTransferUiSingletons {

  internal val `lambda$-1892241978`: @Composable RowScope.() -> Unit = {
    Text("\u53D6\u6D88")
  }

  /**
   * Empty content that emits nothing when composed.
   */
  internal val `lambda$-103636921`: @Composable () -> Unit = {}

  internal val `lambda$-596760728`: @Composable RowScope.() -> Unit = {
    Text("\u53D6\u6D88")
  }

  internal val `lambda$-570425608`: @Composable () -> Unit = {}

  internal val `lambda$-1345211529`: @Composable RowScope.() -> Unit = {
    Text("\u53D6\u6D88")
  }
}
