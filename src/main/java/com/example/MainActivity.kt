package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.ui.screens.system.WinBateLoadingScreen
import com.example.ui.theme.MyApplicationTheme

/** The launcher activity: its content is the app's Compose UI inside MyApplicationTheme. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MyApplicationTheme {
                WinBateLoadingScreen(isBn = true)
            }
        }
    }
}
