/*
 * Serializable pair of a float x and a long t, both required when decoding.
 */
package com.quavero.accel.data

import kotlinx.serialization.Serializable

@Serializable
data class TrackPoint(
    val x: Float,
    val t: Long
)
