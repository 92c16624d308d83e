package com.quavero.accel

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToLog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.quavero.accel.data.SessionStore
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : AppTestBase() {
    private val loggedIn = """{"ok":true,"token":"token-2","user":{"username":"u@example.org"}}"""

    /** Opens the slide check, drags the slider to its end and waits for the code to be sent. */
    private fun sendCode() {
        replies["slide"] = """{"ok":true,"cid":"cid-1"}"""
        replies["send-code"] = """{"ok":true,"msg":"验证码已发送"}"""
        click("发送验证码")
        waitForText("向右拖动滑块完成验证")
        compose.onNodeWithTag("slider").performTouchInput { swipeRight(left + 10f, right, 800) }
        waitForText("验证码已发送")
        compose.onNodeWithText("发送验证码").assertDoesNotExist()
    }

    @Test
    fun loginLandsOnHome() {
        replies["login"] = loggedIn
        replies["nodes"] = """{"ok":true,"nodes":[{"name":"日本 01","line":"trojan://s@jp.node.example:443"}]}"""
        launch().use {
            type("邮箱", "u@example.org")
            type("密码", "secret1")
            click("登录")
            waitForText("日本 01")
            assertTrue("\"password\":\"secret1\"" in body("login"))
            assertEquals("u@example.org", runBlocking { SessionStore.username(app) })
        }
    }

    @Test
    fun failedLoginShowsServerErrorThenAsksForCaptcha() {
        replies["login"] = """{"ok":false,"err":"邮箱或密码错误","need_captcha":true}"""
        replies["captcha"] = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg=="
        )
        launch().use {
            type("邮箱", "u@example.org")
            type("密码", "wrong1")
            click("登录")
            waitForText("邮箱或密码错误")
            waitFor { compose.onAllNodesWithContentDescription("图形验证码").fetchSemanticsNodes().isNotEmpty() }
            val sid = requests.last { it.path!!.contains("captcha") }.requestUrl!!.queryParameter("sid")!!
            type("图形验证码", "4821")
            click("登录")
            waitFor { requests.count { it.path!!.endsWith("login") } == 2 }
            assertTrue(body("login").contains("\"\":\"$sid\"") && body("login").contains("\"code\":\"4821\""))
        }
    }

    @Test
    fun registerWithSlideCheckAndMailedCode() {
        replies["register"] = loggedIn
        launch().use {
            click("注册")
            type("邮箱", "u@example.org")
            sendCode()
            val sent = body("send-code")
            assertTrue(sent, "\"purpose\":\"register\"" in sent && "\"slide_id\":\"cid-1\"" in sent)
            assertTrue(sent, "{\"x\":1.0," in sent)
            type("邮箱验证码", "123456")
            type("密码", "secret1")
            type("确认密码", "secret1")
            click("注册")
            waitForText("节点列表")
            assertEquals("token-2", runBlocking { SessionStore.token(app) })
        }
    }

    @Test
    fun forgotResetsWithMailedCode() {
        replies["forgot"] = """{"ok":true,"msg":"密码已重置"}"""
        launch().use {
            click("忘记密码")
            type("邮箱", "u@example.org")
            sendCode()
            assertTrue("\"purpose\":\"forgot\"" in body("send-code"))
            type("邮箱验证码", "654321")
            type("新密码", "secret2")
            type("确认密码", "secret2")
            click("重置密码")
            waitForText("密码已重置")
            assertTrue("\"code\":\"654321\"" in body("forgot"))
        }
    }
}
