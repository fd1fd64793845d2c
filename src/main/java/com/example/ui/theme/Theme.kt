/*
 * Wraps UI content in MaterialTheme using a fixed dark color scheme built from the palette in
 * Color.kt. When it runs inside an Activity, it also sets the system bar colors after each
 * successful composition.
 */
package com.example.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val WinBateColorScheme = darkColorScheme(
    primary = WinBatePrimary,
    onPrimary = WinBatePrimaryText,
    primaryContainer = WinBatePrimaryDark,
    onPrimaryContainer = WinBateText,
    secondary = WinBateAccent,
    onSecondary = WinBateBackground,
    background = WinBateBackground,
    onBackground = WinBateText,
    surface = WinBateSurface,
    onSurface = WinBateText,
    surfaceVariant = WinBateSurfaceElevated,
    onSurfaceVariant = WinBateTextMuted,
    error = WinBateDanger,
    onError = WinBateText,
    outline = WinBateBorder
)

@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // The layout-editor preview has no real Activity window, so the window changes are skipped
    // there.
    if (!view.isInEditMode) {
        // Paint the system bars with the app background and keep their icons light.
        SideEffect {
            // The safe cast yields null when the view's context is not an Activity, and then no
            // bar change is made.
            val window = (view.context as? Activity)?.window
            window?.let {
                it.statusBarColor = WinBateBackground.toArgb()
                it.navigationBarColor = WinBateBackground.toArgb()
                val insetsController = WindowCompat.getInsetsController(it, view)
                insetsController.isAppearanceLightStatusBars = false
                insetsController.isAppearanceLightNavigationBars = false
            }
        }
    }

    // Descendants read these colors through MaterialTheme.colorScheme, so a palette color that is
    // not mapped in the scheme must be used by name.
    MaterialTheme(
        colorScheme = WinBateColorScheme,
        typography = Typography,
        content = content
    )
}
