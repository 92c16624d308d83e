package com.quavero.accel.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.quavero.accel.AccelApp
import com.quavero.accel.data.SessionStore
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.TunOptions
import java.net.InetAddress
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Runs the libbox core with a node's share link: protocol://password@host:port?sni=...#name */
class AccelVpnService : VpnService(), PlatformInterface {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    var box: BoxService? = null
        private set
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            shutdown()
            stopSelf()
            return START_NOT_STICKY
        }
        val line = intent?.getStringExtra(EXTRA_LINE)
        scope.launch {
            // Started by Android without a line: reconnect to the saved node, if it was connected.
            val target = line ?: SessionStore.selectedNode(this@AccelVpnService)
                ?.takeIf { SessionStore.wasConnected(this@AccelVpnService) }
            if (target == null) stopSelf() else connect(target)
        }
        return START_STICKY
    }

    private suspend fun connect(line: String) {
        closeBox()
        try {
            val uri = URI(line)
            val host = uri.host ?: error("无法识别的节点：$line")
            require(uri.scheme != null && uri.port > 0) { "无法识别的节点：$line" }
            VpnController.state.value = VpnState(VpnStatus.Starting, uri.fragment ?: host)
            AccelApp.app.ensureLibbox()
            val sni = uri.query?.split('&')?.firstOrNull { it.startsWith("sni=") }?.substring(4) ?: host
            val config = buildJsonObject {
                putJsonArray("inbounds") {
                    addJsonObject {
                        put("type", "tun"); put("tag", "tun-in"); put("mtu", 9000)
                        putJsonArray("address") { add("172.19.0.1/30") }
                        put("auto_route", true)
                    }
                }
                putJsonArray("outbounds") {
                    addJsonObject {
                        put("type", uri.scheme); put("tag", "proxy")
                        put("server", host); put("server_port", uri.port); put("password", uri.userInfo ?: "")
                        putJsonObject("tls") { put("enabled", true); put("server_name", sni) }
                    }
                    addJsonObject { put("type", "direct"); put("tag", "direct") }
                }
                putJsonObject("route") { put("final", "proxy") }
            }
            box = Libbox.newService(config.toString(), this).also { it.start() }
            VpnController.state.value = VpnController.state.value.copy(status = VpnStatus.Started)
        } catch (e: Exception) {
            closeBox()
            VpnController.state.value = VpnController.state.value.copy(
                status = VpnStatus.Stopped, error = e.message ?: e.toString()
            )
        }
    }

    override fun openTun(options: TunOptions): Int {
        val builder = Builder().setSession("Accel").setMtu(options.mtu)
        for (address in options.addresses) {
            val (ip, prefix) = address.split('/')
            builder.addAddress(InetAddress.getByName(ip), prefix.toInt())
        }
        builder.addRoute(InetAddress.getByName("0.0.0.0"), 0)
        val fd = builder.establish() ?: error("无法建立 VPN 隧道")
        tun = fd
        return fd.fd
    }

    private fun closeBox() {
        box?.close()
        box = null
        tun?.close()
        tun = null
    }

    private fun shutdown() {
        val state = VpnController.state.value
        if (state.status == VpnStatus.Stopped && box == null) return
        VpnController.state.value = state.copy(status = VpnStatus.Stopping)
        closeBox()
        VpnController.state.value = state.copy(status = VpnStatus.Stopped, error = "")
    }

    override fun onRevoke() {
        shutdown()
        stopSelf()
    }

    override fun onDestroy() {
        scope.cancel()
        shutdown()
        super.onDestroy()
    }

    companion object {
        private const val ACTION_STOP = "com.quavero.accel.vpn.STOP"
        private const val EXTRA_LINE = "line"

        /** Asks the user to allow the VPN first when Android has not yet (tap connect again then). */
        fun start(context: Context, line: String) {
            val consent = VpnService.prepare(context)
            if (consent != null) {
                context.startActivity(consent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            }
            context.startService(Intent(context, AccelVpnService::class.java).putExtra(EXTRA_LINE, line))
        }

        fun stop(context: Context) {
            context.startService(Intent(context, AccelVpnService::class.java).setAction(ACTION_STOP))
        }
    }
}
