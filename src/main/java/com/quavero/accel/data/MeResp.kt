package com.quavero.accel.data

/**
 * Absent keys decode to defaults: ok false, user null.
 */
@kotlinx.serialization.Serializable
data class MeResp(val ok: Boolean = false, val user: com.quavero.accel.data.ApiUser? = null)
