/*
 * Root composable that reads the authed StateFlow as Compose state, so each change recomposes and
 * swaps the shown screen.
 */
package com.quavero.accel.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.quavero.accel.ui.auth.AuthScreen

/** 根据登录状态切换登录页与主页 */
@Composable
fun AppRoot(viewModel: MainViewModel) {
    if (viewModel.authed.collectAsState().value) HomeScreen(viewModel) else AuthScreen(viewModel)
}
