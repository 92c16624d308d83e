/*
 * Serializable reply whose fields all have defaults, so absent keys decode as false or empty.
 */
package com.quavero.accel.data

import kotlinx.serialization.Serializable

@Serializable
data class SimpleResp(
    val ok: Boolean = false,
    val msg: String = "",
    val err: String = "",
    val slide: Boolean = false
)
