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
    private val isLoadingDelegate: MutableState<Boolean>,
    private val hasLoadErrorDelegate: MutableState<Boolean>,
    private val currentTitleUrlDelegate: MutableState<String>,
    private val onDepositComplete: () -> Unit,
    private val completeTriggeredDelegate: MutableState<Boolean>,
    private val ctx: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val webViewRefDelegate: MutableState<WebView?>,
    private val rendererCrashCountDelegate: MutableIntState,
    private val isPendingRecoveryDelegate: MutableState<Boolean>,
    private val pendingDelayedRecoveryDelegate: MutableState<Boolean>
) : WebViewClient() {
    /**
     * A new load clears any earlier error before the URL check, so a retried page starts from a
     * clean state.
     */
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        isLoadingDelegate.value = true
        hasLoadErrorDelegate.value = false
        url?.let {
            currentTitleUrlDelegate.value = it
            if (checkCompleteUrl(onDepositComplete, completeTriggeredDelegate, view, it)) return
        }
    }

    override fun onPageFinished(view: WebView, url: String?) {
        isLoadingDelegate.value = false
        url?.let {
            currentTitleUrlDelegate.value = it
            if (checkCompleteUrl(onDepositComplete, completeTriggeredDelegate, view, it)) return
        }
    }

    /**
     * Returning true cancels the WebView's own navigation, and false lets it load. A null request
     * or URL falls through to false.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
        val requestUrl = request?.url?.toString() ?: return false
        // A completion URL is consumed here, so the WebView never navigates to it.
        if (checkCompleteUrl(onDepositComplete, completeTriggeredDelegate, view, requestUrl)) {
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
        if (webViewRefDelegate.value == view) {
            webViewRefDelegate.value = null
        }

        // The count also rises for crashes in the background, so those count toward the limit of
        // two retries.
        rendererCrashCountDelegate.intValue++

        // In the background, recovery is deferred until the screen resumes
        if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            isPendingRecoveryDelegate.value = true
            return true
        }

        // Retry after the first two crashes, then show the error state
        if (rendererCrashCountDelegate.intValue <= 2) {
            isLoadingDelegate.value = true
            hasLoadErrorDelegate.value = false
            // Loading is set and the error cleared, so the state reads as in progress while the
            // retry waits on this flag.
            pendingDelayedRecoveryDelegate.value = true
        } else {
            isLoadingDelegate.value = false
            hasLoadErrorDelegate.value = true
        }

        return true
    }
}
