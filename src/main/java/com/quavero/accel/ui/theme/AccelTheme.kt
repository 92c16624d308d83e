package com.quavero.accel.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun AccelTheme(content: @Composable () -> Unit) = MaterialTheme(content = content)
