/*
 * A closed set of states for the app-update flow; because it is sealed, when-expressions over it
 * can be exhaustive.
 */
package com.quavero.accel.ui

sealed interface UpdateState {
    data object Idle : UpdateState

    data object Checking : UpdateState

    data object UpToDate : UpdateState

    data object CheckFailed : UpdateState

    data class Available(val version: String, val notes: String, val force: Boolean) : UpdateState

    data class Downloading(val progress: Int) : UpdateState

    data class DownloadFailed(val msg: String) : UpdateState

    /**
     * Carries the same three fields as Available.
     */
    data class NeedPermission(val version: String, val notes: String, val force: Boolean) : UpdateState
}
