/*
 * Holds the screen state for sign-in, the node list, VPN connect and app updates as read-only
 * StateFlows backed by private mutable ones. On creation it treats a stored token as a session and
 * loads nodes, and it runs a silent update check. A successful register or login goes through
 * persistLogin, which saves the session and refreshes nodes. The update path is ordered:
 * checkUpdate stores pendingResp, downloadAndInstall needs it and records downloadedApk, and
 * retryInstall reuses that file after the install permission is granted.
 */
package com.quavero.accel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quavero.accel.BuildConfig
import com.quavero.accel.data.AndroidUpdateResp
import com.quavero.accel.data.ApiClient
import com.quavero.accel.data.LoginResp
import com.quavero.accel.data.Node
import com.quavero.accel.data.SessionStore
import com.quavero.accel.data.TrackPoint
import com.quavero.accel.update.UpdateManager
import com.quavero.accel.vpn.AccelVpnService
import com.quavero.accel.vpn.VpnController
import com.quavero.accel.vpn.VpnState
import java.io.File
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {

    private val api = ApiClient(app)

    /* ===== 登录/账号 ===== */
    private val _authed = MutableStateFlow(false)
    val authed: StateFlow<Boolean> = _authed.asStateFlow()

    private val _username = MutableStateFlow("")
    val username: StateFlow<String> = _username.asStateFlow()

    /**
     * Shared by getSlideCid, sendCode, register, login and forgot, so it shows whichever of those
     * calls finished last.
     */
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /**
     * An empty string means there is nothing to show; clearMessage and a successful persistLogin
     * both reset it to empty.
     */
    private val _message = MutableStateFlow("")
    val message: StateFlow<String> = _message.asStateFlow()

    /* ===== 节点 ===== */
    private val _nodes = MutableStateFlow<List<Node>>(emptyList())
    val nodes: StateFlow<List<Node>> = _nodes.asStateFlow()

    private val _nodesLoading = MutableStateFlow(false)
    val nodesLoading: StateFlow<Boolean> = _nodesLoading.asStateFlow()

    /**
     * Copied from a successful node response and reset to false on logout.
     */
    private val _blocked = MutableStateFlow(false)
    val blocked: StateFlow<Boolean> = _blocked.asStateFlow()

    /* ===== 验证码倒计时（秒） ===== */
    private val _countdown = MutableStateFlow(0)
    val countdown: StateFlow<Int> = _countdown.asStateFlow()

    /**
     * Follows need_captcha from the last failed login and is cleared by a successful one.
     */
    private val _needCaptcha = MutableStateFlow(false)
    val needCaptcha: StateFlow<Boolean> = _needCaptcha.asStateFlow()

    /* ===== VPN 状态（全局） ===== */
    val vpn: StateFlow<VpnState> = VpnController.state

    /* ========= 版本更新 ========= */

    private val _update = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val update: StateFlow<UpdateState> = _update.asStateFlow()

    /**
     * Set only when the server reports a higher version_code; downloadAndInstall and retryInstall
     * return early while it is null.
     */
    private var pendingResp: AndroidUpdateResp? = null
    /**
     * Kept after a successful download so a later install attempt can skip downloading again.
     */
    private var downloadedApk: File? = null

    init {
        // 启动时若本地已有 token，直接视为已登录
        viewModelScope.launch {
            // A non-blank stored token is enough to mark the user as signed in; the token is not
            // checked with the server here.
            val token = SessionStore.token(getApplication())
            if (!token.isNullOrBlank()) {
                _authed.value = true
                SessionStore.username(getApplication())?.let { _username.value = it }
                refreshNodes()
            }
        }
        // 冷启自动检查更新（静默：没新版本就不声张）
        checkUpdate(silent = true)
    }

    /* ========= 登录页：滑块验证码 ========= */

    /** 拿一次滑块验证码 cid */
    fun getSlideCid(onResult: (String?) -> Unit) {
        viewModelScope.launch {
            _loading.value = true
            val resp = api.getSlideCid()
            _loading.value = false
            // The caller receives null on any failure, so it can tell a missing cid from a real
            // one.
            onResult(if (resp.ok) resp.cid else null)
        }
    }

    /* ========= 登录页：网络 ========= */

    fun sendCode(email: String, purpose: String, cid: String, track: List<TrackPoint>, durationMs: Long) {
        viewModelScope.launch {
            _loading.value = true
            val resp = api.sendCode(email, purpose, cid, track, durationMs)
            _loading.value = false
            // Server text takes priority; the fallback text depends only on ok.
            _message.value = resp.msg.ifBlank {
                if (resp.ok) "验证码已发送" else "发送失败"
            }
            // The resend countdown starts only after a successful send.
            if (resp.ok) startCountdown()
        }
    }

    fun register(email: String, password: String, password2: String, code: String) {
        viewModelScope.launch {
            _loading.value = true
            val resp = api.register(email, password, password2, code)
            _loading.value = false
            if (resp.ok) {
                persistLogin(resp)
            } else {
                _message.value = resp.err.ifBlank { "注册失败" }
            }
        }
    }

    fun login(account: String, password: String, captchaSid: String = "", captchaCode: String = "") {
        viewModelScope.launch {
            _loading.value = true
            val resp = api.login(account, password, captchaSid, captchaCode)
            _loading.value = false
            if (resp.ok) {
                _needCaptcha.value = false
                persistLogin(resp)
            } else {
                // On failure the login screen learns from the response whether an image captcha is
                // needed for the next attempt.
                _needCaptcha.value = resp.need_captcha
                _message.value = resp.err.ifBlank { "登录失败" }
            }
        }
    }

    /** 拉一张新的图形验证码。onResult 给出 (sid, imageBytes)。 */
    fun getCaptcha(onResult: (Pair<String, ByteArray?>) -> Unit) {
        viewModelScope.launch {
            // The sid is a random UUID with its dashes removed, cut to its first 16 hex
            // characters.
            val sid = UUID.randomUUID().toString().replace("-", "").take(16)
            // When fetchCaptcha returns null the caller still gets the generated sid, paired with
            // null image bytes.
            onResult(api.fetchCaptcha(sid) ?: Pair(sid, null))
        }
    }

    fun forgot(email: String, password: String, password2: String, code: String) {
        viewModelScope.launch {
            _loading.value = true
            val resp = api.forgot(email, password, password2, code)
            _loading.value = false
            _message.value = resp.msg.ifBlank {
                if (resp.ok) "密码已重置" else "重置失败"
            }
        }
    }

    /**
     * Shared by register and login; a blank token counts as a failure and leaves authed unchanged.
     */
    private suspend fun persistLogin(resp: LoginResp) {
        val tok = resp.token
        if (tok.isBlank()) {
            _message.value = "登录返回异常"
            return
        }
        SessionStore.saveToken(getApplication(), tok)
        // The username is saved only when the response carries one, while the in-memory name falls
        // back to an empty string.
        resp.user?.username?.let { SessionStore.saveUser(getApplication(), it) }
        _username.value = resp.user?.username ?: ""
        _authed.value = true
        _message.value = ""
        // Nodes are loaded only after authed is true.
        refreshNodes()
    }

    fun logout() {
        viewModelScope.launch {
            // Clears the stored session, then resets every account and node flow so the UI returns
            // to its signed-out state.
            SessionStore.clear(getApplication())
            _authed.value = false
            _username.value = ""
            _nodes.value = emptyList()
            _blocked.value = false
            // 退出时一并断开 VPN，避免在登录页悬挂着隧道
            AccelVpnService.stop(getApplication())
        }
    }

    /* ========= 首页：节点 ========= */

    fun refreshNodes() {
        viewModelScope.launch {
            _nodesLoading.value = true
            val resp = api.nodes()
            _nodesLoading.value = false
            // On failure the previous node list and blocked flag stay as they were, and a message
            // appears only if a reason was given.
            if (resp.ok) {
                _nodes.value = resp.nodes
                _blocked.value = resp.blocked
            } else if (resp.reason.isNotBlank()) {
                _message.value = resp.reason
            }
        }
    }

    /** 点击节点：存它的 line → 拉起 VpnService。 */
    fun connect(node: Node) {
        val line = node.line
        // A blank line is rejected before anything is stored or the service is started.
        if (line.isBlank()) {
            _message.value = "节点数据异常"
            return
        }
        viewModelScope.launch {
            SessionStore.saveNode(getApplication(), line)
            SessionStore.setConnected(getApplication(), true)
        }
        // The service starts at once and does not wait for the stored node and connected flag
        // written by the coroutine above.
        AccelVpnService.start(getApplication(), line)
    }

    fun disconnect() {
        // The connected flag is cleared in the background while the service is stopped right away.
        viewModelScope.launch { SessionStore.setConnected(getApplication(), false) }
        AccelVpnService.stop(getApplication())
    }

    /* ===== 验证码倒计时 ===== */

    private fun startCountdown() {
        viewModelScope.launch {
            // Counts down from 60 in one-second steps; for example, three seconds after a send the
            // value is 57, and it ends at 0.
            var s = 60
            _countdown.value = s
            while (s > 0) {
                delay(1000)
                s--
                _countdown.value = s
            }
        }
    }

    fun clearMessage() { _message.value = "" }

    /** 检查版本。silent=true 时只在“有新版本”时弹窗，检查失败或已最新都不打扰。 */
    fun checkUpdate(silent: Boolean = false) {
        // No check runs while a download is in progress, so its progress state is not replaced.
        if (_update.value is UpdateState.Downloading) return
        viewModelScope.launch {
            if (!silent) _update.value = UpdateState.Checking
            val r = api.checkAndroidUpdate()
            // 与当前安装版本号比对
            if (r.ok && r.version_code > BuildConfig.VERSION_CODE) {
                pendingResp = r
                _update.value = UpdateState.Available(r.version, r.notes, r.force)
            } else if (!silent) {
                // Silent checks leave the state alone unless a newer version exists.
                _update.value = if (r.ok) UpdateState.UpToDate else UpdateState.CheckFailed
            }
        }
    }

    /** 点“立即更新”：pickApk 挑出适配本机的安装包并下载->校验->安装。 */
    fun downloadAndInstall() {
        val r = pendingResp ?: return
        // pickApk selects the package for this device; null becomes a failure message instead of a
        // download.
        val art = UpdateManager.pickApk(r)
        if (art == null) {
            _update.value = UpdateState.DownloadFailed("没有适配当前设备的安装包")
            return
        }
        // 已下载过则直接复用跳过下载
        val cached = downloadedApk
        // The cached file is reused only if it still exists and installing is allowed; otherwise
        // it is downloaded again.
        if (cached != null && cached.exists() && UpdateManager.canInstall(getApplication())) {
            UpdateManager.install(getApplication(), cached)
            _update.value = UpdateState.Idle
            return
        }
        viewModelScope.launch {
            _update.value = UpdateState.Downloading(0)
            // The sha256 is passed along with the url, and each progress value from the callback
            // becomes a new Downloading state.
            val result = UpdateManager.downloadApk(getApplication(), art.url, art.sha256) { p ->
                _update.value = UpdateState.Downloading(p)
            }
            result.onSuccess { file ->
                downloadedApk = file
                if (UpdateManager.canInstall(getApplication())) {
                    UpdateManager.install(getApplication(), file)
                    _update.value = UpdateState.Idle
                } else {
                    // Carries the version details so the dialog can be shown again while the user
                    // grants the install permission.
                    _update.value = UpdateState.NeedPermission(r.version, r.notes, r.force)
                }
            }.onFailure { e ->
                _update.value = UpdateState.DownloadFailed(e.message ?: "下载失败")
            }
        }
    }

    /** 授权装包权限返回后：已下载好就直接装，没下载则继续下载安装流程。 */
    fun retryInstall() {
        // Meant to run after returning from the permission screen, and does nothing unless an
        // update was offered.
        if (pendingResp == null) return
        val cached = downloadedApk
        if (cached != null && cached.exists() && UpdateManager.canInstall(getApplication())) {
            UpdateManager.install(getApplication(), cached)
            _update.value = UpdateState.Idle
        } else {
            // With no usable file or still no permission, the full download and install path runs
            // again.
            downloadAndInstall()
        }
    }

    /**
     * Opens the system setting that lets this app install packages.
     */
    fun openInstallPermission() = UpdateManager.openInstallPermission(getApplication())

    /**
     * Hides the update dialog but keeps pendingResp and any downloaded file.
     */
    fun dismissUpdate() { _update.value = UpdateState.Idle }
}
