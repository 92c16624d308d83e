package com.quavero.accel.data

import kotlinx.serialization.Serializable

/**
 * The server's latest release; apks maps an ABI name ("arm64-v8a", ..., "universal") to its APK.
 * Defaults make missing keys decode as not ok.
 */
@Serializable
data class AndroidUpdateResp(
    val ok: Boolean = false,
    val version_code: Int = 0,
    val version: String = "",
    val notes: String = "",
    val force: Boolean = false,
    val apks: Map<String, ApkArtifact> = emptyMap(),
)
