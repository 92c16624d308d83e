package com.quavero.accel.ui.auth

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.quavero.accel.data.TrackPoint
import com.quavero.accel.ui.MainViewModel
import kotlin.math.roundToInt

private val SliderWidth = 220.dp

private enum class AuthMode(val label: String) { Login("登录"), Register("注册"), Forgot("忘记密码") }

/** 登录 / 注册 / 忘记密码，三种模式共用一页 */
@Composable
fun AuthScreen(viewModel: MainViewModel) {
    val loading by viewModel.loading.collectAsState()
    val message by viewModel.message.collectAsState()
    val countdown by viewModel.countdown.collectAsState()
    val needCaptcha by viewModel.needCaptcha.collectAsState()

    var mode by remember { mutableStateOf(AuthMode.Login) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var password2 by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var captchaSid by remember { mutableStateOf("") }
    var captchaCode by remember { mutableStateOf("") }
    var captchaImage by remember { mutableStateOf<ImageBitmap?>(null) }
    var slideOpen by remember { mutableStateOf(false) }

    val refreshCaptcha = {
        viewModel.getCaptcha { (sid, bytes) ->
            captchaSid = sid
            captchaCode = ""
            captchaImage = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
        }
    }
    LaunchedEffect(needCaptcha) { if (needCaptcha) refreshCaptcha() }

    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(mode.label, style = MaterialTheme.typography.headlineMedium)
        Row {
            AuthMode.entries.forEach { m ->
                TextButton(onClick = { mode = m; viewModel.clearMessage() }, enabled = m != mode) { Text(m.label) }
            }
        }
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("邮箱") }, singleLine = true)
        if (mode != AuthMode.Login) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(code, { code = it }, Modifier.weight(1f), label = { Text("邮箱验证码") }, singleLine = true)
                OutlinedButton(
                    onClick = { slideOpen = true },
                    enabled = !loading && countdown == 0 && email.isNotBlank(),
                    modifier = Modifier.padding(start = 8.dp)
                ) { Text(if (countdown > 0) "${countdown}s" else "发送验证码") }
            }
        }
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(),
            label = { Text(if (mode == AuthMode.Forgot) "新密码" else "密码") },
            singleLine = true, visualTransformation = PasswordVisualTransformation()
        )
        if (mode != AuthMode.Login) {
            OutlinedTextField(
                password2, { password2 = it }, Modifier.fillMaxWidth(), label = { Text("确认密码") },
                singleLine = true, visualTransformation = PasswordVisualTransformation()
            )
        }
        if (mode == AuthMode.Login && needCaptcha) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(captchaCode, { captchaCode = it }, Modifier.weight(1f), label = { Text("图形验证码") }, singleLine = true)
                // 点击图片换一张
                val image = captchaImage
                if (image != null) {
                    Image(image, "图形验证码", Modifier.padding(start = 8.dp).height(48.dp).clickable { refreshCaptcha() })
                } else {
                    TextButton(onClick = { refreshCaptcha() }) { Text("换一张") }
                }
            }
        }
        Button(
            onClick = {
                when (mode) {
                    AuthMode.Login -> if (needCaptcha) viewModel.login(email.trim(), password, captchaSid, captchaCode)
                        else viewModel.login(email.trim(), password)
                    AuthMode.Register -> viewModel.register(email.trim(), password, password2, code.trim())
                    AuthMode.Forgot -> viewModel.forgot(email.trim(), password, password2, code.trim())
                }
            },
            enabled = !loading,
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (mode == AuthMode.Forgot) "重置密码" else mode.label) }
        if (message.isNotBlank()) {
            Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
    }

    if (slideOpen) {
        SlideDialog(viewModel, onDismiss = { slideOpen = false }) { cid, track, durationMs ->
            slideOpen = false
            val purpose = if (mode == AuthMode.Register) "register" else "forgot"
            viewModel.sendCode(email.trim(), purpose, cid, track, durationMs)
        }
    }
}

/** 滑块验证：拖到最右端松手即通过，记录轨迹 (x 为 0~1 的位置，t 为按下后的毫秒数) */
@Composable
private fun SlideDialog(
    viewModel: MainViewModel,
    onDismiss: () -> Unit,
    onPassed: (cid: String, track: List<TrackPoint>, durationMs: Long) -> Unit,
) {
    var cid by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { viewModel.getSlideCid { cid = it ?: "" } }
    var x by remember { mutableFloatStateOf(0f) }
    val knob = 48.dp
    // 滑块可移动的距离（像素）
    val travel = with(LocalDensity.current) { (SliderWidth - knob).toPx() }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("安全验证") },
        text = {
            val id = cid
            Box(
                Modifier
                    .size(SliderWidth, knob)
                    .clip(RoundedCornerShape(24.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .testTag("slider")
                    .pointerInput(id) {
                        if (id.isNullOrEmpty()) return@pointerInput
                        val track = mutableListOf<TrackPoint>()
                        var downAt = 0L
                        detectHorizontalDragGestures(
                            onDragStart = { track.clear(); x = 0f },
                            onDragEnd = {
                                val durationMs = track.lastOrNull()?.t ?: 0L
                                if (x >= 0.98f) onPassed(id, track.toList(), durationMs) else x = 0f
                            },
                            onDragCancel = { x = 0f },
                        ) { change, dx ->
                            if (track.isEmpty()) {
                                downAt = change.previousUptimeMillis
                                track += TrackPoint(0f, 0)
                            }
                            x = (x + dx / travel).coerceIn(0f, 1f)
                            track += TrackPoint(x, change.uptimeMillis - downAt)
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    when (cid) { null -> "加载中…"; "" -> "加载失败，请关闭重试"; else -> "向右拖动滑块完成验证" },
                    style = MaterialTheme.typography.bodySmall
                )
                Box(
                    Modifier
                        .align(Alignment.CenterStart)
                        .offset { IntOffset((x * travel).roundToInt(), 0) }
                        .size(knob)
                        .background(MaterialTheme.colorScheme.primary, CircleShape)
                )
            }
        }
    )
}
