/*
 * A serializable pair of an APK url and its sha256 string.
 */
package com.quavero.accel.data

import kotlinx.serialization.Serializable

@Serializable
data class ApkArtifact(val url: String = "", val sha256: String = "")
