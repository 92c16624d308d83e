/*
 * Renders the home screen from the state flows of MainViewModel: it collects the username, node
 * list, loading and blocked flags, VPN state and update state, and recomposes whenever any of them
 * emits. Taps go back as view model calls. The connection card toggles between connect and
 * disconnect, each node row connects to its node, and the update dialog sends its buttons to
 * dismiss, download, permission and retry calls. ConnectionCard and NodeRow hold no state and get
 * everything as parameters, while BatteryCard keeps its own remembered flag, which it reads once
 * from BatteryHelper.
 */
package com.quavero.accel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.quavero.accel.battery.BatteryHelper
import com.quavero.accel.data.Node
import com.quavero.accel.vpn.VpnStatus

/**
 * The opt-in is required because TopAppBar is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(viewModel: MainViewModel) {
    // Each collectAsState subscribes while HomeScreen is composed, and the delegated reads mean a
    // new value recomposes only the code that reads it.
    val username by viewModel.username.collectAsState()
    val nodes by viewModel.nodes.collectAsState()
    val nodesLoading by viewModel.nodesLoading.collectAsState()
    val blocked by viewModel.blocked.collectAsState()
    val vpn by viewModel.vpn.collectAsState()
    val update by viewModel.update.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("lhyQuic") },
                actions = { HomeTopBarActions(viewModel) }
            )
        }
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
        ) {
            // 大连接按钮
            ConnectionCard(
                username = username,
                status = vpn.status,
                nodeName = vpn.nodeName,
                error = vpn.error,
                onClick = {
                    if (vpn.status == VpnStatus.Started || vpn.status == VpnStatus.Starting) {
                        // A Started or Starting session is stopped by the tap, and Stopped falls
                        // to the else branch and connects.
                        viewModel.disconnect()
                    } else {
                        // Prefers the node named in the VPN state when it is still in the list,
                        // else the first node. For example, nodeName "B" with nodes [A, B] picks
                        // B, while a blank or stale name picks A.
                        val target = nodes.firstOrNull { it.name == vpn.nodeName }
                            ?: nodes.firstOrNull()
                        // With an empty node list, no connect is issued and the tap does nothing.
                        if (target != null) viewModel.connect(target)
                    }
                }
            )

            // The blocked flag only adds a notice, and the connection card and node rows stay
            // wired as usual.
            if (blocked) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "当前账号已到期或未分配节点，请先续费/购买套餐",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            Spacer(Modifier.height(16.dp))
            BatteryCard()

            Spacer(Modifier.height(16.dp))
            Text("节点列表", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // Loading is checked before emptiness, so an empty list that is still loading shows
            // the spinner rather than the empty hint.
            if (nodesLoading) {
                Box(Modifier.fillMaxWidth().padding(32.dp), Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (nodes.isEmpty()) {
                Box(Modifier.fillMaxWidth().padding(32.dp), Alignment.Center) {
                    Text("暂无可用节点，点击右上角刷新",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
                }
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Rows have no key, so they are matched by position. The connected flag
                    // compares names, so two nodes sharing the active name would both show as
                    // connected.
                    items(nodes) { node ->
                        NodeRow(
                            node = node,
                            connected = vpn.nodeName == node.name && vpn.status == VpnStatus.Started,
                            onClick = { viewModel.connect(node) }
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    // The current update state alone decides which dialog, if any, appears on top of the screen,
    // and Idle draws nothing.
    UpdateDialog(update, viewModel)
}

/**
 * Maps each UpdateState to at most one AlertDialog. Checking and Downloading have empty dismiss
 * handlers and no buttons, so those dialogs stay until the view model moves the state on.
 */
@Composable
private fun UpdateDialog(state: UpdateState, viewModel: MainViewModel) {
    // For Available and NeedPermission, force removes every way out except the install path:
    // outside taps and back are ignored, and the decline button is left out.
    when (state) {
        UpdateState.Idle -> Unit
        UpdateState.Checking -> AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("检查更新") },
            text = { Text("正在检查新版本…") }
        )
        // Back, outside taps and the OK button all call dismissUpdate in the same way.
        UpdateState.UpToDate -> AlertDialog(
            onDismissRequest = { viewModel.dismissUpdate() },
            confirmButton = { TextButton(onClick = { viewModel.dismissUpdate() }) { Text("好的") } },
            title = { Text("已是最新") },
            text = { Text("当前已是最新版本") }
        )
        UpdateState.CheckFailed -> AlertDialog(
            onDismissRequest = { viewModel.dismissUpdate() },
            confirmButton = { TextButton(onClick = { viewModel.dismissUpdate() }) { Text("好的") } },
            title = { Text("检查失败") },
            text = { Text("无法获取版本信息，请稍后重试") }
        )
        is UpdateState.Available -> AlertDialog(
            onDismissRequest = { if (!state.force) viewModel.dismissUpdate() },
            confirmButton = {
                TextButton(onClick = { viewModel.downloadAndInstall() }) { Text("立即更新") }
            },
            dismissButton = if (state.force) null else {
                { TextButton(onClick = { viewModel.dismissUpdate() }) { Text("暂不") } }
            },
            title = { Text("发现新版本 ${state.version}") },
            text = { Text(state.notes.ifBlank { "修复若干问题，建议更新" }) }
        )
        is UpdateState.Downloading -> AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("下载中") },
            text = {
                Column {
                    // progress is read as a 0 to 100 percentage. Dividing by 100f gives the 0 to 1
                    // fraction the indicator takes, so 45 becomes 0.45 while the text below shows
                    // "45%".
                    LinearProgressIndicator(
                        progress = { state.progress / 100f },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(8.dp))
                    Text("${state.progress}%")
                }
            }
        )
        is UpdateState.DownloadFailed -> AlertDialog(
            onDismissRequest = { viewModel.dismissUpdate() },
            confirmButton = { TextButton(onClick = { viewModel.dismissUpdate() }) { Text("好的") } },
            title = { Text("下载失败") },
            text = { Text(state.msg) }
        )
        is UpdateState.NeedPermission -> AlertDialog(
            onDismissRequest = { if (!state.force) viewModel.dismissUpdate() },
            confirmButton = { TextButton(onClick = { viewModel.openInstallPermission() }) { Text("去开启") } },
            dismissButton = {
                Row {
                    // Nothing in this dialog observes the permission change in system settings, so
                    // the user confirms the grant with this button, which calls retryInstall.
                    TextButton(onClick = { viewModel.retryInstall() }) { Text("我已允许") }
                    // The decline button is offered only when the update is not forced, matching
                    // the guard on onDismissRequest above.
                    if (!state.force) TextButton(onClick = { viewModel.dismissUpdate() }) { Text("暂不") }
                }
            },
            title = { Text("需要安装权限") },
            text = { Text("为完成 APK 更新，请在系统设置中允许本 App 安装未知应用。返回后点击「我已允许」继续安装。") }
        )
    }
}

/**
 * Everything here derives from the parameters. Both the label and the accent color come from
 * status, and the button is disabled during either transition, so onClick cannot fire then.
 */
@Composable
private fun ConnectionCard(
    username: String,
    status: VpnStatus,
    nodeName: String,
    error: String,
    onClick: () -> Unit
) {
    val connected = status == VpnStatus.Started
    // Stopping gets the same transitional look as Starting: a spinner, a disabled button and the
    // connecting color.
    val connecting = status == VpnStatus.Starting || status == VpnStatus.Stopping
    // The when is used as an expression with no else, so it must cover every VpnStatus. A new
    // status fails to compile here until it gets a label.
    val label = when (status) {
        VpnStatus.Stopped -> "未连接"
        VpnStatus.Starting -> "连接中…"
        VpnStatus.Started -> "已连接"
        VpnStatus.Stopping -> "断开中…"
    }
    val color = when {
        connected -> Color(0xFF00B578)
        connecting -> Color(0xFFFF9800)
        else -> Color(0xFF9E9E9E)
    }

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A blank username shows a not-logged-in placeholder instead of an empty line.
        Text(username.ifBlank { "未登录" },
            style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))
        // 大圆按钮
        Box(
            modifier = Modifier
                .size(120.dp)
                .clip(CircleShape)
                .background(color.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) {
            // The outer 120dp tinted circle frames the 88dp button, so the tint shows as a ring
            // around it.
            Button(
                onClick = onClick,
                modifier = Modifier.size(88.dp),
                shape = CircleShape,
                enabled = !connecting
            ) {
                if (connecting) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 3.dp)
                } else {
                    Icon(Icons.Default.PowerSettingsNew, contentDescription = "连接",
                        modifier = Modifier.size(32.dp))
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(label, color = color, style = MaterialTheme.typography.titleMedium)
        // The node name shows only in Started, so a name left over from a stopped or failed
        // session is hidden.
        if (connected && nodeName.isNotBlank()) {
            Text("当前节点：$nodeName",
                style = MaterialTheme.typography.bodySmall)
        }
        // Errors are hidden while connected, so a message from an earlier attempt is not shown
        // next to a live connection. Errors still show during Starting and Stopping.
        if (error.isNotBlank() && !connected) {
            Spacer(Modifier.height(4.dp))
            Text(error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The flag starts false, so the hint is drawn until LaunchedEffect(Unit) finishes its single check
 * after the card first enters composition. The check does not run again on later recompositions.
 */
@Composable
private fun BatteryCard() {
    val context = LocalContext.current
    var ignoring by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        ignoring = BatteryHelper.isIgnoringBatteryOptimizations(context)
    }
    // Once battery optimizations are ignored, the whole card is removed rather than greyed out.
    if (!ignoring) {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.4f))
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "为保持连接稳定，建议关闭电池优化",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall
            )
            OutlinedButton(onClick = { BatteryHelper.openBatteryOptimizationSettings(context) }) {
                Text("去设置")
            }
        }
    }
}

/**
 * The whole row is the tap target, including the connected row, so tapping the active node calls
 * onClick again. The connected flag swaps the background and adds the status text.
 */
@Composable
internal fun NodeRow(node: Node, connected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (connected) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surface
            )
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(node.name, style = MaterialTheme.typography.bodyLarge)
            // Only the protocol is uppercased, for display, and the host is shown as stored.
            Text("${node.protocol.uppercase()} · ${node.host}",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                style = MaterialTheme.typography.bodySmall)
        }
        if (connected) {
            Text("已连接", color = Color(0xFF00B578),
                style = MaterialTheme.typography.bodyMedium)
        }
    }
}
