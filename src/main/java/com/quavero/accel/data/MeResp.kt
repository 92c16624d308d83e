/*
 * Decoded reply with a success flag and an optional user, which default to false and null when
 * absent.
 */
package com.quavero.accel.data

import kotlinx.serialization.Serializable

@Serializable
data class MeResp(val ok: Boolean = false, val user: ApiUser? = null)
