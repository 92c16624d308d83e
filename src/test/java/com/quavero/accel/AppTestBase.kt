package com.quavero.accel

import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quavero.accel.data.SessionStore
import com.quavero.accel.vpn.AccelVpnService
import com.quavero.accel.vpn.VpnController
import com.quavero.accel.vpn.VpnState
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService

/** The host's part of a tun: establish() gives a descriptor of a temporary file. */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(kotlin.io.path.createTempFile().toFile(), ParcelFileDescriptor.MODE_READ_WRITE)
}

/** Runs the real app against a MockWebServer that the api_base setting points at. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    val app: AccelApp = ApplicationProvider.getApplicationContext()
    val server = MockWebServer()
    /** Reply bodies (text or bytes) by the request path's last segment; others answer {"ok":false}. */
    val replies = ConcurrentHashMap<String, Any>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val vpn: VpnState
        get() = VpnController.state.value

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                return when (val body = replies[request.requestUrl!!.pathSegments.last()]) {
                    is ByteArray -> MockResponse().setBody(Buffer().write(body))
                    null -> MockResponse().setBody("""{"ok":false}""")
                    else -> MockResponse().setBody(body.toString())
                }
            }
        }
        runBlocking {
            SessionStore.clear(app)
            SessionStore.saveApiBase(app, server.url("/user").toString())
        }
        VpnController.state.value = VpnState()
        ShadowVpnService.setPrepareResult(null)
        // FileProvider caches its roots per authority, across the apps (and data folders) of the tests.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopServer() = server.shutdown()

    fun saveToken() = runBlocking { SessionStore.saveToken(app, "token-1") }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun waitForText(text: String) = waitFor { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Runs the main looper until the condition holds (for 10 s at most). */
    fun waitFor(condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met; vpn: $vpn")
    }

    fun click(text: String) = compose.onNode(hasText(text) and hasClickAction() and isEnabled()).performClick()

    fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    fun body(path: String): String = requests.last { it.path!!.endsWith(path) }.body.clone().readUtf8()

    /** Delivers the intent that the app sent to the service, as Android would. */
    fun ServiceController<AccelVpnService>.deliver(): ServiceController<AccelVpnService> =
        withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)

    fun vpnService(): ServiceController<AccelVpnService> = Robolectric.buildService(AccelVpnService::class.java).create()
}
