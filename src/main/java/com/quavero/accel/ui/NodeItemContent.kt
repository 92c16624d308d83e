/*
 * Draws the lazy-list row for the node at a given index and marks it selected when the VPN is
 * started on it; tapping the row calls connect.
 */
package com.quavero.accel.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.quavero.accel.data.Node
import com.quavero.accel.vpn.VpnState
import com.quavero.accel.vpn.VpnStatus

class NodeItemContent(
    private val items: List<*>,
    private val viewModel: MainViewModel,
    private val vpnState: State<VpnState>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // This is an unchecked cast, so an element that is not a Node throws ClassCastException.
        val node = items[index] as Node
        // Nodes are matched only by name. Reading the State here makes the row recompose whenever
        // the VPN state changes.
        val selected = node.name == vpnState.value.nodeName && vpnState.value.status == VpnStatus.Started
        NodeRow(node, selected) { viewModel.connect(node) }
    }
}
