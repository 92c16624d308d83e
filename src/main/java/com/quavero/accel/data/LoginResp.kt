/*
 * Login reply decoded by kotlinx.serialization; the defaults let absent keys decode as false,
 * empty or null.
 */
package com.quavero.accel.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginResp(
    val ok: Boolean = false,
    val err: String = "",
    val token: String = "",
    val user: ApiUser? = null,
    val need_captcha: Boolean = false
)
