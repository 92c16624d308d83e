package com.quavero.accel.vpn

import kotlinx.coroutines.flow.MutableStateFlow

enum class VpnStatus { Stopped, Starting, Started, Stopping }

/** The tunnel's state; nodeName stays after a stop so that the big button can reconnect to it. */
data class VpnState(
    val status: VpnStatus = VpnStatus.Stopped,
    val nodeName: String = "",
    val error: String = "",
)

/** Process-wide tunnel state: AccelVpnService writes it, MainViewModel exposes it. */
object VpnController {
    val state = MutableStateFlow(VpnState())
}
