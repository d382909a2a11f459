/*
 * Starts edge-to-edge drawing, then shows the Compose MainScreen as the activity's content.
 */
package com.rallafen.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Light system-bar style for both status and navigation bars, with scrim colors of 0,
        // meaning fully transparent.
        enableEdgeToEdge(
            SystemBarStyle.light(0, 0),
            SystemBarStyle.light(0, 0),
        )
        setContent { MainScreen() }
    }
}
