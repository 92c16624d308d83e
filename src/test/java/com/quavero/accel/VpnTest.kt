/*
 * Tests how MainViewModel and the VPN service connect: consent comes before any service start, and
 * a start with no intent, as after a restart, reconnects to the saved node only while the saved
 * state still says connected.
 */
package com.quavero.accel

import android.content.Intent
import com.quavero.accel.data.Node
import com.quavero.accel.data.SessionStore
import com.quavero.accel.ui.MainViewModel
import com.quavero.accel.vpn.VpnStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class VpnTest : AppTestBase() {
    @Test
    fun asksForConsentFirstAndReportsAnUnreadableLine() {
        val vm = MainViewModel(app)
        val consent = Intent("consent")
        // A non-null prepare result means consent is needed, so connect must start that intent and
        // start no service.
        ShadowVpnService.setPrepareResult(consent)
        vm.connect(Node(name = "x", line = "trojan://s@x.node.example:443"))
        assertEquals(consent, shadowOf(app).nextStartedActivity)
        assertNull(shadowOf(app).nextStartedService)

        ShadowVpnService.setPrepareResult(null)
        // With consent given, an unreadable node line still starts the service, which records an
        // error and stays Stopped.
        vm.connect(Node(name = "x", line = "not a node link"))
        vpnService().deliver()
        waitFor { vpn.error.isNotBlank() }
        assertEquals(VpnStatus.Stopped, vpn.status)
    }

    @Test
    fun restartWithoutLineReconnectsToSavedNodeOnlyWhileConnected() {
        val vm = MainViewModel(app)
        vm.connect(Node(name = "美国 01", line = "trojan://s@us1.node.example:8443#%E7%BE%8E%E5%9B%BD%2001"))
        waitFor { runBlocking { SessionStore.wasConnected(app) } }
        // A null intent stands for a restart by the system; the saved node's name and port 8443
        // must come back.
        val restarted = vpnService().get().apply { onStartCommand(null, 0, 1) }
        waitFor { vpn.status == VpnStatus.Started }
        assertEquals("美国 01", vpn.nodeName)
        assertTrue(restarted.box!!.config.contains("\"server_port\":8443"))

        vm.disconnect()
        waitFor { runBlocking { !SessionStore.wasConnected(app) } }
        // After disconnect the same restart stops the service itself without building a box.
        val again = vpnService().get().apply { onStartCommand(null, 0, 2) }
        waitFor { shadowOf(again).isStoppedBySelf }
        assertNull(again.box)
    }
}
