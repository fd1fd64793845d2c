/*
 * Tracks page loading for the sportsbook WebView and handles renderer crashes through shared
 * Compose state. Page start raises progress to at least 15, and page finish sets it to 100 and
 * hides the scrim. Links that are not web links go to other apps.
 */
package com.example.ui.screens.sports

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.example.ui.components.cleanupWebView

class SportsbookWebViewClient(
    val webProgress: MutableIntState,
    val isInitialScrimVisible: MutableState<Boolean>,
    val ctx: Context,
    val lifecycleOwner: LifecycleOwner,
    val webViewInstance: MutableState<WebView?>,
    val rendererCrashCount: MutableIntState,
    val isPendingRecovery: MutableState<Boolean>,
    val loadError: MutableState<String?>,
    val pendingDelayedRecovery: MutableState<Boolean>
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Progress is only ever raised here, so a value already reported by the chrome client is
        // never lowered.
        if (webProgress.intValue < 15) webProgress.intValue = 15
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        webProgress.intValue = 100
        isInitialScrimVisible.value = false
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: return false
        // Web links stay in the WebView. Any other scheme goes to an ACTION_VIEW intent, and
        // returning true cancels the load either way.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false
        } else {
            try {
                val schemeIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                ctx.startActivity(schemeIntent)
            } catch (e: Exception) {
                // No app can handle this scheme; ignore it
            }
            return true
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        cleanupWebView(view, false)
        // The shared reference is cleared only if it still points at the dead view, so a newer
        // WebView is kept.
        if (webViewInstance.value == view) {
            webViewInstance.value = null
        }
        rendererCrashCount.intValue += 1

        // In the background, recovery waits for resume through isPendingRecovery. In the
        // foreground, the first two crashes request a delayed reload and the third shows an error.
        val isForeground = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        if (!isForeground) {
            isPendingRecovery.value = true
        } else if (rendererCrashCount.intValue <= 2) {
            loadError.value = null
            isInitialScrimVisible.value = true
            pendingDelayedRecovery.value = true
        } else {
            isInitialScrimVisible.value = false
            loadError.value = "Sportsbook view restarted due to memory pressure."
        }
        // Returning true marks the crash as handled, so the app process is not killed.
        return true
    }
}
