/*
 * Holds composable lambdas for the import-preview, wordbook-export and wrong-export dialogs,
 * created once per object so recompositions reuse the same instances.
 */
package io.torvoza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object WordbookTransferUiSingletons {

  /**
   * The RowScope receiver matches a Material3 button's content slot.
   */
  internal val importPreviewCancelLabel: @Composable RowScope.() -> Unit = {
    Text("\u53D6\u6D88")
  }

  /**
   * The empty body renders nothing in the confirm slot.
   */
  internal val wordbookExportEmptyConfirmContent: @Composable () -> Unit = {}

  internal val wordbookExportCancelLabel: @Composable RowScope.() -> Unit = {
    Text("\u53D6\u6D88")
  }

  internal val wrongExportEmptyConfirmContent: @Composable () -> Unit = {}

  internal val wrongExportCancelLabel: @Composable RowScope.() -> Unit = {
    Text("\u53D6\u6D88")
  }
}
