/*
 * Holds a decoded nodes response; defaults let absent JSON keys decode as false or empty.
 */
package com.quavero.accel.data

import kotlinx.serialization.Serializable

@Serializable
data class NodesResp(
    val ok: Boolean = false,
    val blocked: Boolean = false,
    val reason: String = "",
    val nodes: List<Node> = emptyList(),
)
