/*
 * Turns a checkout WebView's navigation and renderer events into shared Compose state. Page start
 * and finish update the loading flag, the error flag and the current URL. Every navigation path
 * first passes the URL, the completion callback and the triggered flag to checkCompleteUrl, and
 * stops when it returns true. Web URLs load in place, and other schemes go to the system as a view
 * intent. When the renderer dies, the client releases the view, counts the crash, and sets
 * recovery flags that the owner of this state must act on.
 */
package com.example.ui.screens.wallet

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

internal class CheckoutWebViewClient(
    private val isLoading: MutableState<Boolean>,
    private val hasLoadError: MutableState<Boolean>,
    private val currentTitleUrl: MutableState<String>,
    private val onDepositComplete: () -> Unit,
    private val completeTriggered: MutableState<Boolean>,
    private val ctx: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val webViewRef: MutableState<WebView?>,
    private val rendererCrashCount: MutableIntState,
    private val isPendingRecovery: MutableState<Boolean>,
    private val pendingDelayedRecovery: MutableState<Boolean>
) : WebViewClient() {
    /**
     * A new load clears any earlier error before the URL check, so a retried page starts from a
     * clean state.
     */
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        isLoading.value = true
        hasLoadError.value = false
        url?.let {
            currentTitleUrl.value = it
            if (checkCompleteUrl(onDepositComplete, completeTriggered, view, it)) return
        }
    }

    override fun onPageFinished(view: WebView, url: String?) {
        isLoading.value = false
        url?.let {
            currentTitleUrl.value = it
            if (checkCompleteUrl(onDepositComplete, completeTriggered, view, it)) return
        }
    }

    /**
     * Returning true cancels the WebView's own navigation, and false lets it load. A null request
     * or URL falls through to false.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
        val requestUrl = request?.url?.toString() ?: return false
        // A completion URL is consumed here, so the WebView never navigates to it.
        if (checkCompleteUrl(onDepositComplete, completeTriggered, view, requestUrl)) {
            return true
        }
        // Only http and https stay in the WebView. For example, tel: or mailto: fall through to
        // the system handler below.
        if (requestUrl.startsWith("http://") || requestUrl.startsWith("https://")) {
            return false
        }
        // Non-web schemes are handed to the system
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl))
            ctx.startActivity(intent)
        } catch (_: Exception) {}
        return true
    }

    /**
     * Returning true tells the system the crash was handled, so the app process survives. The dead
     * view must not be reused.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail?): Boolean {
        cleanupWebView(view, false)
        // The shared reference is cleared only if it still points at this dead view, so a newer
        // replacement is kept.
        if (webViewRef.value == view) {
            webViewRef.value = null
        }

        // The count also rises for crashes in the background, so those count toward the limit of
        // two retries.
        rendererCrashCount.intValue++

        // In the background, recovery is deferred until the screen resumes
        if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            isPendingRecovery.value = true
            return true
        }

        // Retry after the first two crashes, then show the error state
        if (rendererCrashCount.intValue <= 2) {
            isLoading.value = true
            hasLoadError.value = false
            // Loading is set and the error cleared, so the state reads as in progress while the
            // retry waits on this flag.
            pendingDelayedRecovery.value = true
        } else {
            isLoading.value = false
            hasLoadError.value = true
        }

        return true
    }
}
