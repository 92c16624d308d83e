/*
 * Stand-in for io.nekohasekai.libbox, the sing-box VPN core for Android, a native library that no
 * registry here serves. It holds only what the app calls: setup checks its folders, a service parses
 * its config, asks the platform for the tun and holds it until closed. It moves no traffic.
 */
package io.nekohasekai.libbox

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class SetupOptions {
    var basePath = ""
    var workingPath = ""
    var tempPath = ""
    var fixAndroidStack = false
    var logMaxLines = 0
    var debug = false
    var crashReportSource = ""
    var appVersion = ""
    var appMarketingVersion = ""
}

/** The tun that the core asks the platform to open: its MTU and addresses ("172.19.0.1/30"). */
class TunOptions(val mtu: Int, val addresses: List<String>)

/** What the app hands the core: it opens the tun and returns its file descriptor. */
interface PlatformInterface {
    fun openTun(options: TunOptions): Int
}

object Libbox {
    private var options: SetupOptions? = null

    @JvmStatic
    fun setup(options: SetupOptions) {
        for (path in listOf(options.basePath, options.workingPath, options.tempPath)) {
            require(File(path).isDirectory) { "not a directory: $path" }
        }
        this.options = options
    }

    @JvmStatic
    fun newService(config: String, platform: PlatformInterface): BoxService {
        checkNotNull(options) { "libbox is not set up" }
        return BoxService(config, platform)
    }
}

class BoxService(val config: String, private val platform: PlatformInterface) {
    /** The tun's descriptor while running, else -1. */
    var tunFd = -1
        private set

    fun start() {
        val root = Json.parseToJsonElement(config).jsonObject
        val tun = root["inbounds"]?.jsonArray?.map { it.jsonObject }
            ?.firstOrNull { it["type"]?.jsonPrimitive?.content == "tun" }
            ?: error("config has no tun inbound")
        require(!root["outbounds"]?.jsonArray.isNullOrEmpty()) { "config has no outbound" }
        tunFd = platform.openTun(
            TunOptions(
                tun["mtu"]?.jsonPrimitive?.int ?: 9000,
                tun["address"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty(),
            )
        )
    }

    fun close() {
        tunFd = -1
    }
}
