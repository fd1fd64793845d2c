/*
 * The app's shared building blocks: the primary button, the text field, a sub-screen's title bar,
 * a provider's logo, and the WebView helpers that the game, sportsbook and checkout screens share
 * (lifecycle, safe settings, cleanup and the session cookie).
 */
package com.example.ui.components

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import com.example.BuildConfig
import com.example.data.model.ActiveVendor
import com.example.ui.theme.WinBateDanger
import com.example.ui.theme.WinBatePrimary
import com.example.ui.theme.WinBatePrimaryText
import com.example.ui.theme.WinBateSurfaceBorder
import com.example.ui.theme.WinBateText
import com.example.ui.theme.WinBateTextMuted
import com.example.util.ProviderUtils
import java.net.URI

/** The full-width gold action button; while [isLoading] it shows a spinner and takes no taps. */
@Composable
fun WinBatePrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    icon: ImageVector? = null,
    testTag: String? = null,
) {
    Button(
        onClick = onClick,
        enabled = enabled && !isLoading,
        modifier = modifier.fillMaxWidth().height(50.dp).then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        colors = ButtonDefaults.buttonColors(containerColor = WinBatePrimary, contentColor = WinBatePrimaryText),
    ) {
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = WinBatePrimaryText, strokeWidth = 2.dp)
        } else {
            if (icon != null) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
            }
            Text(text, fontWeight = FontWeight.Bold)
        }
    }
}

/** A sub-screen's top row: back, the title, then any [actions]. */
@Composable
fun SubScreenTitleBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = WinBateText)
        }
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = WinBateText,
            modifier = Modifier.weight(1f)
        )
        actions()
    }
}

/** A single-line outlined field; [errorMessage] shows under it in red, [isPassword] hides the text. */
@Composable
fun WinBateTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    leadingIcon: ImageVector? = null,
    isPassword: Boolean = false,
    errorMessage: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    testTag: String? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        label = if (label.isNotEmpty()) ({ Text(label) }) else null,
        placeholder = placeholder?.let { { Text(it, color = WinBateTextMuted) } },
        leadingIcon = leadingIcon?.let { { Icon(it, contentDescription = null) } },
        isError = errorMessage != null,
        supportingText = errorMessage?.let { { Text(it, color = WinBateDanger) } },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = keyboardOptions,
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = WinBateText,
            unfocusedTextColor = WinBateText,
            focusedBorderColor = WinBatePrimary,
            unfocusedBorderColor = WinBateSurfaceBorder,
        ),
    )
}

/**
 * A provider's logo: the vendor's own logo URL, else the bundled logo for its code or name, else
 * its name.
 */
@Composable
fun ProviderLogoContent(vendor: ActiveVendor, modifier: Modifier = Modifier) {
    val bundled = ProviderUtils.getProviderLogoOrNull(vendor.code, vendor.name)
    when {
        vendor.fullLogoUrl.isNotBlank() -> AsyncImage(
            model = vendor.fullLogoUrl,
            contentDescription = vendor.name,
            modifier = modifier,
            contentScale = ContentScale.Fit,
            fallback = bundled?.let { painterResource(it) },
            error = bundled?.let { painterResource(it) },
        )
        bundled != null -> Image(painterResource(bundled), vendor.name, modifier, contentScale = ContentScale.Fit)
        else -> Box(modifier, contentAlignment = Alignment.Center) {
            Text(vendor.name.ifBlank { vendor.code }, color = WinBateText, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Pauses the WebView with the screen and resumes it with the screen; after each resume
 * [onResume] runs, so the caller can finish a recovery that waited for the foreground.
 */
@Composable
fun WebViewLifecycleEffect(onResume: () -> Unit, webViewProvider: () -> WebView?) {
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> webViewProvider()?.onPause()
                Lifecycle.Event.ON_RESUME -> {
                    webViewProvider()?.onResume()
                    onResume()
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}

/**
 * The settings every WebView of the app starts from: no file or content access, and the software
 * renderer when [isSoftwareRenderer] (after a renderer crash), else the hardware one.
 */
fun configureSafeWebView(webView: WebView, isSoftwareRenderer: Boolean) {
    webView.setLayerType(if (isSoftwareRenderer) View.LAYER_TYPE_SOFTWARE else View.LAYER_TYPE_HARDWARE, null)
    webView.settings.allowFileAccess = false
    webView.settings.allowContentAccess = false
}

/**
 * Releases a WebView that leaves the screen. [rendererAlive] is false when its renderer has died:
 * then the page is not touched, the view is only detached and destroyed.
 */
fun cleanupWebView(webView: WebView?, rendererAlive: Boolean = true) {
    webView ?: return
    if (rendererAlive) {
        webView.stopLoading()
        webView.loadUrl("about:blank")
        webView.onPause()
    }
    (webView.parent as? ViewGroup)?.removeView(webView)
    webView.destroy()
}

/**
 * Copies the player's session cookie into the WebView cookie store for the app's API and web
 * origins, so pages opened in a WebView carry the same session as the API calls.
 */
fun syncWebViewSessionCookies(sessionCookie: String?) {
    if (sessionCookie.isNullOrBlank()) return
    val cookies = CookieManager.getInstance()
    listOf(BuildConfig.API_BASE_URL, BuildConfig.REALTIME_EVENTS_URL)
        .map { URI(it).let { u -> "${u.scheme}://${u.authority}" } }
        .distinct()
        .forEach { origin -> cookies.setCookie(origin, "ps_player_session=$sessionCookie; path=/") }
    cookies.flush()
}
