package com.quavero.accel

import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.quavero.accel.data.SessionStore
import com.quavero.accel.vpn.AccelVpnService
import com.quavero.accel.vpn.VpnStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class HomeTest : AppTestBase() {
    private val node = """{"name":"香港 01","host":"hk1.node.example","port":443,"protocol":"trojan",
        "line":"trojan://s3cret@hk1.node.example:443?sni=hk1.node.example#%E9%A6%99%E6%B8%AF%2001"}"""

    @Test
    fun opensOnLoginWithoutTokenAndOnHomeWithOne() {
        launch().use {
            waitForText("邮箱")
            compose.onNodeWithText("节点列表").assertDoesNotExist()
        }
        saveToken()
        launch().use { waitForText("节点列表") }
    }

    @Test
    fun nodeListLoadsAtStartAndRefreshesFromTheTopBar() {
        saveToken()
        replies["nodes"] = """{"ok":true,"nodes":[$node]}"""
        launch().use {
            waitForText("香港 01")
            assertEquals("Bearer token-1", requests.last { it.path!!.endsWith("nodes") }.getHeader("Authorization"))
            replies["nodes"] = """{"ok":true,"blocked":true,"nodes":[]}"""
            compose.onNodeWithContentDescription("刷新").performClick()
            waitForText("当前账号已到期或未分配节点，请先续费/购买套餐")
            compose.onNodeWithText("暂无可用节点，点击右上角刷新").assertExists()
        }
    }

    /** Opens home with one node, taps it and runs the service with the intent that the tap sent. */
    private fun connectFromList(then: (ServiceController<AccelVpnService>) -> Unit) {
        saveToken()
        replies["nodes"] = """{"ok":true,"nodes":[$node]}"""
        launch().use {
            waitForText("香港 01")
            compose.onNodeWithText("香港 01").performClick()
            val service = vpnService().deliver()
            waitForText("当前节点：香港 01")
            then(service)
        }
    }

    @Test
    fun connectsAndDisconnectsFromTheScreen() = connectFromList { service ->
        assertEquals(VpnStatus.Started, vpn.status)
        val config = service.get().box!!.config
        assertTrue(config, "\"server\":\"hk1.node.example\"" in config && "\"server_port\":443" in config)
        compose.onNodeWithContentDescription("连接").performClick()
        service.deliver()
        waitForText("未连接")
        assertNull(service.get().box)
    }

    @Test
    fun logoutClearsSessionStopsVpnAndShowsLogin() = connectFromList { service ->
        compose.onNodeWithText("退出").performClick()
        waitForText("邮箱")
        service.deliver()
        assertEquals(VpnStatus.Stopped, vpn.status)
        assertNull(service.get().box)
        assertNull(runBlocking { SessionStore.token(app) })
    }

    @Test
    fun batteryHintOpensSystemPromptUntilOptimisationIsOff() {
        saveToken()
        launch().use { scenario ->
            waitForText("为保持连接稳定，建议关闭电池优化")
            compose.onNodeWithText("去设置").performClick()
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
            assertEquals("package:${app.packageName}", intent.dataString)
            shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
            scenario.recreate()
            waitForText("节点列表")
            compose.onNodeWithText("为保持连接稳定，建议关闭电池优化").assertDoesNotExist()
        }
    }
}
