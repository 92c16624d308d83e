/*
 * Serializable reply with an ok flag and cid, which default to false and empty when absent.
 */
package com.quavero.accel.data

import kotlinx.serialization.Serializable

@Serializable
data class SlideResp(
    val ok: Boolean = false,
    val cid: String = ""
)
