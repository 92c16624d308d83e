package com.quavero.accel.data

/**
 * Every field has a default, so replies missing keys still decode.
 */
@kotlinx.serialization.Serializable
data class LoginResp(
    val ok: Boolean = false,
    val err: String = "",
    val token: String = "",
    val user: com.quavero.accel.data.ApiUser? = null,
    val need_captcha: Boolean = false
)
