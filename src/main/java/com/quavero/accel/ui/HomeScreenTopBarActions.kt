/*
 * Top-bar action buttons for the home screen; each button only forwards its click to the view
 * model.
 */
package com.quavero.accel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver means this can only be called inside a Row-like slot, such as a top app
 * bar's actions.
 */
@Composable
internal fun RowScope.HomeTopBarActions(viewModel: MainViewModel) {
    // The second Icon argument is the content description that accessibility services read out.
    IconButton(onClick = { viewModel.checkUpdate() }) { Icon(Icons.Default.SystemUpdate, "检查更新") }
    IconButton(onClick = { viewModel.refreshNodes() }) { Icon(Icons.Default.Refresh, "刷新") }
    TextButton(onClick = { viewModel.logout() }) { Text("退出") }
}
