package com.quavero.accel.data

import kotlinx.serialization.Serializable

// JSON 结构: {ok, blocked, reason, nodes:[{name,host,port,protocol,line}]}
@Serializable
data class Node(
    val name: String = "",
    val host: String = "",
    val port: Int = 443,
    val protocol: String = "",
    val line: String = "",
)
