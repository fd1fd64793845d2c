/*
 * Shows a payment gateway's checkout page in a WebView inside a Compose scaffold, with a top bar,
 * a thin progress bar, an error overlay and a loading overlay. All screen state lives in
 * remembered MutableState holders. The composable reads them through delegates, and the same
 * holder objects go to the WebView clients, so any writes those clients make drive this UI. The
 * WebView is rebuilt by bumping a generation counter used as a composition key, which releases the
 * old view and runs the factory again. That happens after a delayed recovery request, on resume
 * after a pending recovery while the crash count is within its limit, or when the user presses
 * retry. checkCompleteUrl spots deposit-complete markers in a URL and fires the success callback
 * at most once.
 */
package com.example.ui.screens.wallet

import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.ui.components.cleanupWebView
import com.example.ui.components.configureSafeWebView
import com.example.ui.components.WebViewLifecycleEffect

/**
 * In-app WebView checkout for the ChaopaoPay gateway, with completion URL detection
 * and recreation of the WebView after load errors or renderer crashes.
 */
@Composable
fun ChaopaoPayCheckoutScreen(
    checkoutUrl: String,
    lang: String,
    onDepositComplete: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Lowercasing before the prefix test makes "bn", "BN" and "bn-BD" all pick the Bengali
    // strings, while "en-US" falls back to English.
    val isBn = lang.lowercase().startsWith("bn")
    val lifecycleOwner = LocalLifecycleOwner.current

    // Loading and error state tracking
    val isLoadingState = remember { mutableStateOf(true) }
    // Each holder is kept as its own value beside its delegate because the holder object itself is
    // handed to the WebView clients. The delegate and the clients read and write one shared value.
    var isLoading by isLoadingState
    val loadingProgressState = remember { mutableIntStateOf(0) }
    var loadingProgress by loadingProgressState
    // The subtitle starts as the checkout URL so it has text before any page sets a title.
    // remember has no key here, so a later change to checkoutUrl does not reset it.
    val titleState = remember { mutableStateOf(checkoutUrl) }
    var title by titleState
    // Points at the live WebView. It is set in the factory and cleared on release only if it still
    // points at the released view. The back handler, the reload button and the lifecycle effect
    // read it.
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    var webView by webViewState

    // One-shot success callback protection
    val completeTriggered = remember { mutableStateOf(false) }

    // Crash recreation logic
    val webViewGeneration = remember { mutableIntStateOf(0) }
    // Nothing in this function increments the count; it goes to the WebView client. Here it sets
    // the resume-recovery limit and switches on the software renderer flag once it is above zero.
    val rendererCrashCount = remember { mutableIntStateOf(0) }
    val hasLoadErrorState = remember { mutableStateOf(false) }
    var hasLoadError by hasLoadErrorState
    // This flag is consumed in onResume, so recovery waits until the screen is resumed.
    val isPendingRecoveryState = remember { mutableStateOf(false) }
    var isPendingRecovery by isPendingRecoveryState
    // Setting this flag true starts the delayed recreation effect below.
    val pendingDelayedRecoveryState = remember { mutableStateOf(false) }
    var pendingDelayedRecovery by pendingDelayedRecoveryState

    // The effect is keyed on the flag. If the flag drops back to false during the wait, the
    // coroutine is cancelled and no recreation happens. Resetting the flag inside the effect
    // restarts it once with false, and that run does nothing.
    LaunchedEffect(pendingDelayedRecovery) {
        if (pendingDelayedRecovery) {
            // Waits 350 ms before rebuilding, so the recreation happens after the triggering
            // callback has returned.
            kotlinx.coroutines.delay(350)
            pendingDelayedRecovery = false
            hasLoadError = false
            isLoading = true
            // Changing the generation changes the key around the AndroidView. The current WebView
            // is released and a fresh one is built and loaded.
            webViewGeneration.intValue += 1
        }
    }

    // WebView lifecycle handling with pending crash recovery
    WebViewLifecycleEffect(
        onResume = {
            if (isPendingRecovery) {
                // The flag is cleared first, so a second resume does not trigger another rebuild.
                isPendingRecovery = false
                // With counts 0, 1 and 2 the view is recreated. At 3 or more the error overlay is
                // shown instead, and only the retry button can rebuild.
                if (rendererCrashCount.intValue <= 2) {
                    hasLoadError = false
                    isLoading = true
                    webViewGeneration.intValue += 1
                } else {
                    // Loading is turned off so the loading overlay's condition stays false while
                    // the error is shown.
                    isLoading = false
                    hasLoadError = true
                }
            }
        },
        webViewProvider = { webView }
    )

    // Handle hardware back navigation
    BackHandler {
        // Back first walks the WebView's own history. Only when there is no view or no earlier
        // page does it close the screen.
        val wv = webView
        if (wv != null && wv.canGoBack()) {
            wv.goBack()
        } else {
            onClose()
        }
    }

    // The top bar and the body share one dark color, so the Scaffold reads as a single surface.
    Scaffold(
        modifier = modifier,
        topBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF070B14))
                    .statusBarsPadding()
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The weighted inner row takes all width left after the action buttons, so
                    // long titles are ellipsized rather than pushing the buttons off screen.
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // A tinted circle holding the lock icon sits in front of the title.
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .clip(CircleShape)
                                .background(Color(0x2210B981))
                                .border(1.dp, Color(0x4410B981), CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.Lock,
                                contentDescription = "Secure Checkout",
                                modifier = Modifier.size(16.dp),
                                tint = Color(0xFF10B981)
                            )
                        }
                        androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(10.dp))
                        Column(
                            modifier = Modifier.weight(1f)
                        ) {
                            // Fixed heading, chosen by language; one line with an ellipsis.
                            Text(
                                text = if (isBn) "\u09a8\u09bf\u09b0\u09be\u09aa\u09a6 \u09aa\u09c7\u09ae\u09c7\u09a8\u09cd\u099f \u0997\u09c7\u099f\u0993\u09af\u09bc\u09c7" else "Secure ChaopaoPay Checkout",
                                style = MaterialTheme.typography.labelLarge.copy(
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 14.sp
                                ),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // Shows the current title state, which starts as the URL.
                            Text(
                                text = title,
                                style = MaterialTheme.typography.bodySmall.copy(
                                    color = Color(0xFF94A3B8),
                                    fontSize = 11.sp
                                ),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }

                    // Reload only acts when a WebView exists. Close calls onClose directly,
                    // whatever the WebView's history.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Refresh WebView button
                        IconButton(
                            onClick = {
                                webView?.reload()
                            },
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(Color(0xFF141E34))
                        ) {
                            Icon(
                                imageVector = Icons.Default.Refresh,
                                contentDescription = "Reload",
                                modifier = Modifier.size(16.dp),
                                tint = Color.White
                            )
                        }
                        // Close Modal button
                        IconButton(
                            onClick = onClose,
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(Color(0xFF141E34))
                                .testTag("checkout_close_button")
                        ) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "Close",
                                modifier = Modifier.size(16.dp),
                                tint = Color.White
                            )
                        }
                    }
                }

                // The bar shows only between 1 and 99. At 0 nothing has reported yet, and at 100
                // the load is done. For example, 42 draws as a 0.42 fraction.
                if (isLoading && loadingProgress in 1..99) {
                    LinearProgressIndicator(
                        progress = { loadingProgress / 100f },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(2.5.dp),
                        color = Color(0xFFFFB800),
                        trackColor = Color(0xFF141E34)
                    )
                }
            }
        },
        containerColor = Color(0xFF070B14)
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .navigationBarsPadding()
        ) {
            // The key is what turns a generation bump into disposal of the old AndroidView, which
            // runs onRelease, and a new run of factory.
            androidx.compose.runtime.key(webViewGeneration.intValue) {
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            // The view fills its parent Box; fillMaxSize on the AndroidView sizes
                            // the container.
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )

                            // Once at least one renderer crash has been counted, every new WebView
                            // is built with the software renderer flag.
                            configureSafeWebView(
                                webView = this,
                                isSoftwareRenderer = rendererCrashCount.intValue > 0
                            )

                            // These settings are applied after configureSafeWebView, so they win
                            // for any property both set.
                            settings.apply {
                                javaScriptEnabled = true
                                domStorageEnabled = true
                                databaseEnabled = true
                                useWideViewPort = true
                                loadWithOverviewMode = true
                                // Scripts may open windows, but multiple-window support is off, so
                                // no separate window is created for them.
                                javaScriptCanOpenWindowsAutomatically = true
                                setSupportMultipleWindows(false)
                                // Local file and content URIs stay out of reach, and HTTP
                                // resources are never loaded into an HTTPS page.
                                allowFileAccess = false
                                allowContentAccess = false
                                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                            }

                            // Accept first- and third-party cookies for the checkout session
                            CookieManager.getInstance().setAcceptCookie(true)
                            // Third-party cookies are enabled for this particular WebView; the
                            // accept-cookie call above applies to the shared CookieManager.
                            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

                            // The chrome client gets the progress and loading holders that the
                            // progress bar and overlay read.
                            webChromeClient = CheckoutWebChromeClient(
                                progress = loadingProgressState,
                                isLoading = isLoadingState
                            )

                            // completeTriggered is remembered outside the key. It survives
                            // recreation, so a rebuilt WebView cannot fire the success callback a
                            // second time.
                            webViewClient = CheckoutWebViewClient(
                                isLoading = isLoadingState,
                                hasLoadError = hasLoadErrorState,
                                currentTitleUrl = titleState,
                                onDepositComplete = onDepositComplete,
                                completeTriggered = completeTriggered,
                                ctx = ctx,
                                lifecycleOwner = lifecycleOwner,
                                webViewRef = webViewState,
                                rendererCrashCount = rendererCrashCount,
                                isPendingRecovery = isPendingRecoveryState,
                                pendingDelayedRecovery = pendingDelayedRecoveryState
                            )

                            // The page load starts inside the factory, so each new generation
                            // reloads from the original checkout URL, not from the last page
                            // visited.
                            loadUrl(checkoutUrl)
                            // The new view is published only after it is configured and loading
                            // has started.
                            webView = this
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { wv ->
                        if (webView === wv) {
                            // The identity check stops a late release of an old view from clearing
                            // a newer one that is already published. Cleanup still runs on every
                            // released view.
                            webView = null
                        }
                        cleanupWebView(wv)
                    }
                )
            }

            // Error state UI
            if (hasLoadError) {
                // Drawn after the WebView in the same Box, so it covers it with a nearly opaque
                // layer.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xF0070B14))
                        .padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = if (isBn) "\u09aa\u09c7\u09ae\u09c7\u09a8\u09cd\u099f \u09aa\u09c7\u099c \u09b2\u09cb\u09a1 \u0995\u09b0\u09a4\u09c7 \u09b8\u09ae\u09b8\u09cd\u09af\u09be \u09b9\u09df\u09c7\u099b\u09c7" else "Checkout page interrupted",
                            style = MaterialTheme.typography.titleMedium.copy(
                                color = Color.White,
                                fontWeight = FontWeight.Bold
                            )
                        )
                        androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(14.dp))
                        // Manual retry takes the same steps as the recovery paths but skips the
                        // crash-count limit, so the user can always rebuild.
                        Button(
                            onClick = {
                                hasLoadError = false
                                isLoading = true
                                webViewGeneration.intValue += 1 // Reload WebView
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFB800))
                        ) {
                            // Button label, picked by language like the other strings.
                            Text(
                                text = if (isBn) "আবার চেষ্টা করুন" else "Reload Checkout",
                                color = Color(0xFF070B14),
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }

            // Loading overlay
            if (isLoading && loadingProgress < 15 && !hasLoadError) {
                // The full-screen overlay shows only early in a load, below 15 percent and with no
                // error. At 10 both it and the bar show; from 15 to 99 only the bar does.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xCC070B14)),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(
                            color = Color(0xFFFFB800),
                            strokeWidth = 3.dp
                        )
                        androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = if (isBn) "\u09aa\u09c7\u09ae\u09c7\u09a8\u09cd\u099f \u0997\u09c7\u099f\u0993\u09af\u09bc\u09c7 \u09b2\u09cb\u09a1 \u09b9\u099a\u09cd\u099b\u09c7..." else "Connecting to ChaopaoPay...",
                            style = MaterialTheme.typography.bodyMedium.copy(color = Color.White)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Checks whether the URL marks a completed deposit and, once only, fires the success
 * callback, posted to the view when one is given.
 */
internal fun checkCompleteUrl(
    onDepositComplete: () -> Unit,
    completeTriggered: MutableState<Boolean>,
    view: WebView?,
    url: String?
): Boolean {
    // A null or blank URL, or a callback that already fired, returns false. So later matching URLs
    // also return false.
    if (url.isNullOrBlank() || completeTriggered.value) return false
    // The match ignores case and looks for a substring, so "DEPOSIT=Success" matches and so does
    // "deposit=completed".
    val lowercaseUrl = url.lowercase()
    if (
        lowercaseUrl.contains("deposit=complete") ||
        lowercaseUrl.contains("deposit=success")
    ) {
        // The flag is set before the callback is dispatched, so any call made while it is pending
        // or running returns false.
        completeTriggered.value = true
        // Deliver completion status on the View main thread
        view?.post {
            onDepositComplete()
        } ?: onDepositComplete()
        // Returns true right away, even though a posted callback may not have run yet.
        return true
    }
    return false
}
