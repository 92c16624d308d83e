/*
 * Hosts the Compose UI by drawing edge to edge and rendering AppRoot inside AccelTheme with the
 * activity's MainViewModel.
 */
package com.quavero.accel

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.quavero.accel.ui.AppRoot
import com.quavero.accel.ui.MainViewModel
import com.quavero.accel.ui.theme.AccelTheme

class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate keeps one instance across configuration changes such as rotation.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { AccelTheme { AppRoot(viewModel) } }
    }
}
