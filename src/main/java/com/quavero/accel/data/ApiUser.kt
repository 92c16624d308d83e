/*
 * A serializable user account record; each field has a default, so keys missing from the input
 * still decode.
 */
package com.quavero.accel.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiUser(
    val username: String = "",
    val balance: Int = 0,
    val used: Long = 0,
    val limit: Long = 0,
    val expire: Long? = null,
    val status: String = "",
    val sub_url: String = "",
)
