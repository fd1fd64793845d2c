/*
 * Hosts a web game full-screen in a WebView and layers loading, error, floating-control and
 * leave-confirmation UI over it. Remembered flags hold the screen state. The WebView callbacks
 * write those flags, and the overlays below read them to decide what to show. Rebuilding the
 * WebView always goes through incrementing webViewGeneration, which keys the AndroidView so the
 * old view is released and a new one is built. Renderer crashes are counted: the first two rebuild
 * automatically, and later ones switch to the error overlay. Crashes that happen in the background
 * are deferred until WebViewLifecycleEffect calls onRecovery.
 */
package com.example.ui.screens.casino

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.components.WebViewLifecycleEffect
import com.example.ui.components.WinBatePrimaryButton
import com.example.ui.components.cleanupWebView
import com.example.ui.components.configureSafeWebView
import com.example.ui.components.syncWebViewSessionCookies
import com.example.ui.theme.WinBateAccent
import com.example.ui.theme.WinBateDanger
import com.example.ui.theme.WinBateEmeraldLive
import com.example.ui.theme.WinBatePrimary
import com.example.ui.theme.WinBateSurfaceElevated
import com.example.ui.theme.WinBateText
import com.example.ui.theme.WinBateTextMuted
import com.example.ui.viewmodel.MainViewModel
import com.example.util.FormatUtils
import kotlinx.coroutines.delay

// The control is a small tappable notch in the top-right corner — no full-screen
// scrim, no blocked taps for the WebView.
private val GameNotchOrigin = TransformOrigin(1f, 0f)
/**
 * Gradient for the notch bar; the first and last stops are the same colour, so both ends of the
 * bar match and only the middle differs.
 */
private val GameNotchBrush = Brush.horizontalGradient(
    listOf(
        Color(0xFFFFE08A),
        Color(0xFFF59E0B),
        Color(0xFFFFE08A),
    ),
)

// Auto-hide floating controls (close + balance pill) after this much idle time.
private const val GAME_CONTROLS_AUTO_HIDE_MS = 3000L

/**
 * onCloseGame is called only from the error overlay's Close Game button and the leave dialog's
 * confirm button; system back and the close icon only open the dialog.
 */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun GameScreen(
    launchUrl: String,
    viewModel: MainViewModel,
    onCloseGame: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The wallet and the hide-balance flag are read only by the balance pill in the floating
    // controls.
    val wallet by viewModel.wallet.collectAsStateWithLifecycle()
    val hideBalance by viewModel.hideBalance.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // isLoading starts true so the loading overlay covers the black background before the first
    // onPageStarted arrives; every overlay checks hasError before isLoading.
    var isLoading by remember { mutableStateOf(true) }
    var loadProgress by remember { mutableIntStateOf(0) }
    var hasError by remember { mutableStateOf(false) }
    var showConfirmLeaveDialog by remember { mutableStateOf(false) }
    // Holds the live WebView. It is set in the factory and in update, and cleared on release or
    // renderer death, so null means onRetry has to mount a new view instead of reloading.
    var webViewInstance by remember { mutableStateOf<WebView?>(null) }
    // Increment this counter to destroy the current WebView and mount a fresh one.
    // `key(webViewGeneration)` forces Compose to replace the AndroidView on any change.
    var webViewGeneration by remember { mutableIntStateOf(0) }
    // Crash recovery: counts how many times the WebView renderer has died in this
    // screen's lifetime. After the first crash new WebViews use the software-rendering
    // fallback; after more than two crashes the error shell is shown instead of retrying.
    var rendererCrashCount by remember { mutableIntStateOf(0) }
    // Set when the renderer died in the background; handled by onRecovery on resume.
    var isPendingRecovery by remember { mutableStateOf(false) }
    // Set to recreate the WebView after a short delay instead of showing the error right away.
    var pendingDelayedRecovery by remember { mutableStateOf(false) }
    // Rebuilds scheduled for main-frame load errors; as with renderer crashes, the first two
    // rebuild and later ones show the error overlay.
    var loadErrorRebuilds by remember { mutableIntStateOf(0) }

    // Floating auto-hide controls (close + balance) — revealed by a small notch tap
    // in the top-right; auto-hides after GAME_CONTROLS_AUTO_HIDE_MS of idle.
    var controlsVisible by remember { mutableStateOf(false) }
    // Only the change in value matters: each increment restarts the auto-hide effect below even
    // while the controls are already visible.
    var controlsTouchTick by remember { mutableIntStateOf(0) } // bumps to reset the idle timer
    val notchInteractionSource = remember { MutableInteractionSource() }
    // Runs from 0 to 1 and back; the notch bar's graphicsLayer maps it to scale and alpha.
    val notchPulse = remember { Animatable(0f) }
    val canOpenInBrowser = remember(launchUrl) {
        launchUrl.startsWith("http://", ignoreCase = true) ||
            launchUrl.startsWith("https://", ignoreCase = true)
    }

    // Prefers the page the WebView is showing now when that page is http(s), so a game that has
    // navigated away from launchUrl opens where it is; with no WebView (for example after a
    // renderer crash) it falls back to launchUrl.
    val openInBrowser = {
        if (canOpenInBrowser) {
            try {
                val browserUrl = webViewInstance
                    ?.url
                    ?.takeIf { url -> url.startsWith("http://", true) || url.startsWith("https://", true) }
                    ?: launchUrl
                // If no activity handles ACTION_VIEW, startActivity throws, the catch below takes
                // the exception and the button does nothing visible.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl)))
            } catch (e: Exception) {}
        }
    }

    // Dismiss the loading overlay shortly after a load starts, unless an error is showing.
    LaunchedEffect(webViewGeneration, isLoading) {
        // Keyed on generation and isLoading, so it restarts for every new WebView and every time
        // loading turns true. After 1100 ms the overlay is hidden even if the page is still
        // loading, while the thin progress bar keeps showing. If isLoading drops earlier, the
        // restarted effect exits at once.
        if (isLoading) {
            kotlinx.coroutines.delay(1100L)
            if (!hasError) isLoading = false
        }
    }

    // When a delayed recovery is requested, wait briefly, then recreate the WebView.
    LaunchedEffect(pendingDelayedRecovery) {
        // Clearing pendingDelayedRecovery inside the block restarts this effect, but the restarted
        // run fails the check and ends. The flags are reset before the generation bump, so the new
        // WebView mounts under the loading overlay.
        if (pendingDelayedRecovery) {
            kotlinx.coroutines.delay(350L)
            pendingDelayedRecovery = false
            hasError = false
            isLoading = true
            loadProgress = 0
            webViewGeneration++
        }
    }

    // Called by WebViewLifecycleEffect: if a recovery is pending, recreate the WebView,
    // or show the error shell after repeated renderer crashes.
    val onRecovery: () -> Unit = {
        if (isPendingRecovery) {
            isPendingRecovery = false
            // Uses the same limit as foreground crashes. For example, a count of 2 still rebuilds,
            // and a count of 3 shows the error overlay.
            if (rendererCrashCount <= 2) {
                // Auto-retry immediately
                hasError = false
                isLoading = true
                loadProgress = 0
                webViewGeneration++
            } else {
                // Too many crashes — show offline shell instead of infinite retry
                isLoading = false
                hasError = true
            }
        }
    }

    // Reloads launchUrl in the existing WebView when there is one; otherwise it bumps the
    // generation. rendererCrashCount is never reset here, so a view mounted after a crash keeps
    // the fallback flag and any later crash goes straight to the error overlay.
    val onRetry: () -> Unit = {
        hasError = false
        isLoading = true
        loadProgress = 0
        if (webViewInstance == null) {
            webViewGeneration++
        } else {
            // Same host rule as the initial load in the factory, so both paths send the same
            // headers and must be changed together. A null host, as from a relative URL, gets no
            // headers. "play.gamehub.example" matches the suffix, but "xgamehub.example" does not,
            // because the dot is required.
            val retryHost = Uri.parse(launchUrl).host
            val authHeaders = if (retryHost != null &&
                (retryHost.equals("gamehub.example", ignoreCase = true) ||
                    retryHost.endsWith(".gamehub.example", ignoreCase = true))
            ) {
                viewModel.getWebAuthHeaders()
            } else {
                emptyMap()
            }
            // An empty map means a plain loadUrl, so no extra headers go to hosts outside the
            // list.
            if (authHeaders.isNotEmpty()) {
                webViewInstance?.loadUrl(launchUrl, authHeaders)
            } else {
                webViewInstance?.loadUrl(launchUrl)
            }
        }
    }

    // A tap on the notch reveals the floating controls and resets the idle timer.
    val onTouchActivity: () -> Unit = {
        controlsVisible = true
        controlsTouchTick++
    }

    // Hooks the WebView into the screen lifecycle and runs recovery.
    WebViewLifecycleEffect(onResume = onRecovery, webViewProvider = { webViewInstance })

    // Keep screen-on ONLY while this composable is alive
    DisposableEffect(Unit) {
        // If the context is not an Activity, there is no window: the flag is never set and the
        // dispose block does nothing.
        val activity = context as? Activity
        val window = activity?.window
        window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Clearing the flag on dispose lets the screen sleep again as soon as the game leaves
        // composition.
        onDispose {
            window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // Back never closes the game directly; it only raises the confirmation dialog.
    BackHandler { showConfirmLeaveDialog = true }

    // Auto-hide floating controls: every new tap (touchTick) re-runs this effect, and
    // after GAME_CONTROLS_AUTO_HIDE_MS of idle we dismiss.
    LaunchedEffect(controlsVisible, controlsTouchTick) {
        // Each notch tap bumps the tick and restarts the timer. For example, taps at 0 s and 2 s
        // hide the controls at 5 s. Dismissing early flips controlsVisible, and the restarted run
        // skips the delay.
        if (controlsVisible) {
            delay(GAME_CONTROLS_AUTO_HIDE_MS)
            controlsVisible = false
        }
    }

    // Subtle one-shot pulse on the notch shortly after the screen opens, so users notice it.
    LaunchedEffect(Unit) {
        // Waits 900 ms, then runs three cycles of 380 ms up and 420 ms down, about 2.4 s in all.
        // It ends at 0, so the bar rests at normal scale. Keyed on Unit, so it runs once each time
        // the screen enters composition.
        delay(900)
        repeat(3) {
            notchPulse.animateTo(1f, animationSpec = tween(380))
            notchPulse.animateTo(0f, animationSpec = tween(420))
        }
    }

    // Children are drawn in order, so later ones sit on top: WebView, progress bar, loading
    // overlay, error overlay, dismiss layer, notch, controls, then dialog.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // When the generation changes, the old AndroidView leaves composition, which runs
        // onRelease and cleanupWebView on it, and the factory builds a new WebView.
        key(webViewGeneration) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )

                    // rendererCrashCount is read only when the factory runs, so the flag applies
                    // to WebViews built after a crash and never changes a view that is already
                    // running.
                    configureSafeWebView(webView = this, isSoftwareRenderer = rendererCrashCount > 0)

                    // Popups need both the auto-open and multiple-window settings, so that
                    // window.open from the game reaches onCreateWindow below; file and content
                    // URLs stay blocked.
                    settings.apply {
                        javaScriptEnabled = true
                        javaScriptCanOpenWindowsAutomatically = true
                        domStorageEnabled = true
                        databaseEnabled = true
                        // Lets game audio and video start without a tap inside the page.
                        mediaPlaybackRequiresUserGesture = false
                        useWideViewPort = true
                        loadWithOverviewMode = true
                        setSupportMultipleWindows(true)
                        allowFileAccess = false
                        allowContentAccess = false
                        mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                        cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
                    }

                    // Allow third-party cookies for game providers
                    CookieManager.getInstance().setAcceptCookie(true)
                    // The third-party cookie setting is per WebView, so it has to be applied again
                    // to each WebView the factory builds.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

                    // Share the app session with the WebView.
                    syncWebViewSessionCookies(viewModel.sessionManager.getSessionCookie())

                    // Progress reporting & popup handling
                    webChromeClient = object : WebChromeClient() {
                        // Feeds both the thin bar and the overlay's percentage text; a value of
                        // 100 hides the bar because it shows only for 1 to 99.
                        override fun onProgressChanged(view: WebView?, newProgress: Int) {
                            loadProgress = newProgress
                        }

                        // Builds a second WebView and hands it back through the WebViewTransport
                        // in resultMsg; returning true tells the WebView that the window was
                        // created. The popup's first client only catches its first navigation and
                        // loads that URL itself.
                        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: android.os.Message?): Boolean {
                            val popupWebView = WebView(ctx).apply {
                                settings.javaScriptEnabled = true
                                settings.domStorageEnabled = true
                                settings.javaScriptCanOpenWindowsAutomatically = true
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                            }
                            // The popup shows over the game, inside its WebView.
                            view?.addView(popupWebView)
                            // If the message or its obj is missing, the transport is null and no
                            // popup view is handed over, but a non-null message is still sent.
                            val transport = resultMsg?.obj as? WebView.WebViewTransport
                            transport?.webView = popupWebView
                            resultMsg?.sendToTarget()

                            popupWebView.webViewClient = object : WebViewClient() {
                                override fun shouldOverrideUrlLoading(v: WebView?, request: WebResourceRequest?): Boolean {
                                    // With no request URL, returning false lets the popup WebView
                                    // handle the load itself.
                                    val targetUrl = request?.url?.toString() ?: return false
                                    val activity = ctx as? android.app.Activity ?: return false
                                    // The orientation is written only when it differs, so no
                                    // redundant orientation request is made.
                                    if (activity.requestedOrientation != android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                                        activity.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                                    }
                                    // onCloseWindow runs when the popup page closes itself, and it
                                    // returns the activity to unspecified orientation.
                                    popupWebView.webChromeClient = object : WebChromeClient() {
                                        override fun onProgressChanged(v: WebView?, newProgress: Int) {}
                                        override fun onCloseWindow(window: WebView?) {
                                            if (activity.requestedOrientation != android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                                                activity.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                                            }
                                            cleanupWebView(window)
                                        }
                                    }
                                    // Swapping in a plain client means this override runs only for
                                    // the first navigation; later loads in the popup proceed
                                    // normally.
                                    popupWebView.webViewClient = WebViewClient()
                                    popupWebView.loadUrl(targetUrl)
                                    // True because loadUrl above already performs the navigation.
                                    return true
                                }
                            }
                            return true
                        }
                    }

                    webViewClient = object : WebViewClient() {
                        // A null request counts as main frame, since null != false; only an
                        // explicit false marks a subframe.
                        private fun isMainFrame(request: WebResourceRequest?): Boolean =
                            request?.isForMainFrame != false

                        // WARNING:
                        // Do NOT inject any viewport/meta/CSS/JS modifications into
                        // third-party game/provider pages.

                        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                            // Only treat main-frame failures as fatal — iframe failures
                            // (game providers, CDN, fonts, broken embedded assets) are
                            // recoverable and should NOT kill the whole game screen.
                            if (isMainFrame(request)) {
                                // An error after the page has shown, with no error up yet,
                                // schedules a 350 ms rebuild instead of the error overlay, at
                                // most twice. An error while loading, such as a failed first
                                // load, or a third one shows the error overlay at once.
                                if (!isLoading && !hasError && ++loadErrorRebuilds <= 2) {
                                    pendingDelayedRecovery = true
                                } else {
                                    isLoading = false
                                    hasError = true
                                }
                            }
                        }

                        // Called on older WebView implementations that lack the request-based
                        // overload, so it repeats the same escalation rule.
                        @Deprecated("Legacy fallback for older Android WebView implementations.")
                        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                            // Old API can't tell us whether the failing URL is the main frame.
                            // Only escalate when the failing URL is the page being shown,
                            // else assume it's a third-party/iframe failure and ignore.
                            val isMain = failingUrl == null || failingUrl == view?.url
                            // A null failingUrl counts as the main page; any other URL must equal
                            // the view's current URL.
                            if (isMain) {
                                if (!isLoading && !hasError && ++loadErrorRebuilds <= 2) {
                                    pendingDelayedRecovery = true
                                } else {
                                    isLoading = false
                                    hasError = true
                                }
                            }
                        }

                        // Only main-frame responses of 500 or above set the error. Main-frame 4xx,
                        // including 404, leave the page showing.
                        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                            // Only fatal on 5xx from the main-frame site itself. Third-party
                            // 4xx/5xx (CDN 404s, missing embedded assets) are noise, not
                            // a reason to throw up the error page.
                            if (isMainFrame(request)) {
                                // A missing response maps to 0, which is below the threshold and
                                // ignored.
                                val code = errorResponse?.statusCode ?: 0
                                if (code >= 500) {
                                    hasError = true
                                    isLoading = false
                                }
                            }
                        }

                        // Every path returns true, which tells WebView the app handled the loss,
                        // so the app process is not killed with it. The crashed view must never be
                        // reused, which is why its reference is dropped here.
                        override fun onRenderProcessGone(view: WebView?, detail: android.webkit.RenderProcessGoneDetail?): Boolean {
                            // This WebView can't be used any more; count the crash and drop
                            // the reference so a fresh one is mounted on recovery.
                            rendererCrashCount++
                            if (webViewInstance === view) webViewInstance = null
                            // Hides the dead view until the generation bump replaces it or the
                            // error overlay covers it.
                            view?.visibility = android.view.View.INVISIBLE

                            // A screen that is started but not yet resumed counts as background
                            // here and waits for onRecovery.
                            val crashedDuringForeground =
                                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                            if (crashedDuringForeground) {
                                // For example, the first and second crashes each rebuild after 350
                                // ms, and the third shows the error overlay. Retry from there
                                // mounts a new view, because webViewInstance is null.
                                if (rendererCrashCount <= 2) {
                                    // Recreate the WebView shortly instead of showing the error shell.
                                    pendingDelayedRecovery = true
                                } else {
                                    isLoading = false
                                    hasError = true
                                }
                                // Returns without setting isPendingRecovery, so onRecovery does
                                // not rebuild a second time on the next resume.
                                return true
                            }

                            // Crashed while backgrounded — recovered when the screen resumes.
                            isPendingRecovery = true
                            return true
                        }

                        // hasError is left as it is, so an error raised during this load stays
                        // visible after the page finishes.
                        override fun onPageFinished(view: WebView?, url: String?) {
                            isLoading = false
                        }

                        // Any new navigation, including a retry's loadUrl, clears the error
                        // overlay and restarts the 1100 ms loading timer.
                        override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                            isLoading = true
                            hasError = false
                        }
                    }

                    // Auth headers are sent only when the launch host is the listed domain or one
                    // of its subdomains; this must match the rule in onRetry.
                    val launchHost = Uri.parse(launchUrl).host
                    val headers = if (launchHost != null &&
                        (launchHost.equals("gamehub.example", ignoreCase = true) ||
                            launchHost.endsWith(".gamehub.example", ignoreCase = true))
                    ) {
                        viewModel.getWebAuthHeaders()
                    } else {
                        emptyMap()
                    }
                    if (headers.isNotEmpty()) {
                        loadUrl(launchUrl, headers)
                    } else {
                        loadUrl(launchUrl)
                    }
                    // Published after loadUrl is queued; update sets it again on every
                    // recomposition for the same view.
                    webViewInstance = this
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = {
                if (webViewInstance === it) webViewInstance = null
                // Popups still open sit inside the game's WebView and go with it.
                (0 until it.childCount).map(it::getChildAt).filterIsInstance<WebView>().forEach { popup -> cleanupWebView(popup) }
                cleanupWebView(it)
            },
            update = {
                webViewInstance = it
            }
        )
        }

        // Thin page-load progress bar along the top edge.
        if (!hasError && loadProgress in 1..99) {
            // The progress lambda is read at draw time; coerceIn keeps a stray value such as 120
            // at a full bar.
            LinearProgressIndicator(
                progress = { (loadProgress / 100f).coerceIn(0f, 1f) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.5.dp)
                    .align(Alignment.TopCenter),
                color = WinBatePrimary,
                trackColor = Color.Transparent
            )
        }

        // Loading overlay
        if (isLoading && !hasError) {
            // Shown only while loading with no error, so the error overlay never appears under a
            // spinner.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xC8070D1E)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        color = WinBatePrimary,
                        strokeWidth = 3.dp
                    )
                    Spacer(modifier = Modifier.height(14.dp))
                    // Before the first progress report, loadProgress is 0 and the generic
                    // launching text is shown; after it, the percentage is shown.
                    Text(
                        text = if (loadProgress > 0) "Loading Game $loadProgress%..." else "Launching Game...",
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = WinBateText,
                            fontWeight = FontWeight.SemiBold
                        )
                    )
                }
            }
        }

        // Error overlay
        if (hasError) {
            // Shown whenever hasError is set, whatever isLoading holds, and nearly opaque so the
            // failed page barely shows through.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFA0B0F19))
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Failed to load game",
                        style = MaterialTheme.typography.titleLarge.copy(color = WinBateDanger)
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Please check your internet connection, retry, or launch directly on the website.",
                        style = MaterialTheme.typography.bodyMedium.copy(color = WinBateTextMuted),
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    // Retry either reloads in place or mounts a new WebView, depending on whether
                    // a live view still exists.
                    WinBatePrimaryButton(
                        text = "Retry",
                        onClick = onRetry,
                        icon = Icons.Default.Refresh
                    )
                    // Hidden for non-http(s) launch URLs, matching the guard inside openInBrowser.
                    if (canOpenInBrowser) {
                        Spacer(modifier = Modifier.height(12.dp))
                        OutlinedButton(
                            onClick = openInBrowser,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .testTag("open_game_in_browser_error_button"),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = WinBatePrimary),
                            border = BorderStroke(1.dp, WinBatePrimary)
                        ) {
                            Text("Open in Browser")
                        }
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                    // Closes at once without the confirmation dialog, unlike back and the close
                    // icon.
                    TextButton(onClick = onCloseGame) {
                        Text("Close Game", color = WinBateAccent)
                    }
                }
            }
        }

        // Touch-anywhere dismiss layer for the floating controls. No scrim/darken — it
        // only exists while the controls are visible and just catches a tap to close them.
        if (controlsVisible) {
            // Drawn above the WebView and overlays but below the notch and controls, so a tap
            // anywhere else hides the controls.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // detectTapGestures consumes the tap, so the tap that closes the controls
                        // is handled here rather than by the game beneath.
                        detectTapGestures(onTap = { controlsVisible = false })
                    }
                    .testTag("game_controls_dismiss_area")
            )
        }


        // Small tappable top-right notch, shown while the controls are hidden.
        // Tap it to reveal close/balance.
        AnimatedVisibility(
            visible = !controlsVisible,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding(),
            enter = fadeIn(tween(180)) + scaleIn(
                initialScale = 0.6f,
                transformOrigin = GameNotchOrigin,
                animationSpec = tween(220)
            ),
            exit = fadeOut(tween(120)) + scaleOut(
                targetScale = 0.6f,
                transformOrigin = GameNotchOrigin,
                animationSpec = tween(160)
            )
        ) {
            // The touch target is 58 by 28 dp, while the visible bar is 36 by 5 dp. indication is
            // null, so there is no ripple over the game.
            Box(
                modifier = Modifier
                    .padding(top = 4.dp, end = 6.dp)
                    .size(width = 58.dp, height = 28.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .clickable(
                        interactionSource = notchInteractionSource,
                        indication = null,
                        onClick = onTouchActivity
                    )
                    .testTag("game_controls_notch"),
                contentAlignment = Alignment.Center
            ) {
                // notchPulse is read inside the graphicsLayer block, so the pulse redraws only the
                // layer and does not recompose. A pulse of 0 gives scale 1 and alpha 0.75; a pulse
                // of 1 gives scale 1.25 and alpha 1.
                Box(
                    modifier = Modifier
                        .size(width = 36.dp, height = 5.dp)
                        .graphicsLayer {
                            val pulse = notchPulse.value
                            scaleX = 1f + pulse * 0.25f
                            alpha = 0.75f + pulse * 0.25f
                        }
                        .clip(RoundedCornerShape(999.dp))
                        .background(GameNotchBrush)
                        .border(
                            width = 0.5.dp,
                            color = Color(0x99FFFFFF),
                            shape = RoundedCornerShape(999.dp)
                        )
                )
            }
        }

        // Floating controls (close + balance pill) — only shown after a notch tap, and
        // they auto-hide again after GAME_CONTROLS_AUTO_HIDE_MS of inactivity.
        AnimatedVisibility(
            visible = controlsVisible,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding(),
            enter = fadeIn(tween(160)) + scaleIn(
                initialScale = 0.3f,
                transformOrigin = GameNotchOrigin,
                animationSpec = spring(dampingRatio = 0.7f, stiffness = 520f)
            ) + slideInHorizontally(tween(240)) { fullWidth -> fullWidth / 3 },
            exit = fadeOut(tween(140)) + scaleOut(
                targetScale = 0.3f,
                transformOrigin = GameNotchOrigin,
                animationSpec = tween(180)
            ) + slideOutHorizontally(tween(180)) { fullWidth -> fullWidth / 3 }
        ) {
        // Both buttons hide the controls before acting, so the auto-hide timer does not fire
        // afterwards over the dialog or browser.
        Row(
            modifier = Modifier
                .padding(top = 8.dp, end = 12.dp)
                .testTag("game_controls_row"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // ── Balance pill ──
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color(0xE6070D1E))
                    .border(1.dp, Color(0x73FFAA00), RoundedCornerShape(999.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(WinBateEmeraldLive)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // When hidden, a fixed mask replaces the amount. A null wallet formats as 0.0
                    // with the default currency code.
                    Text(
                        text = if (hideBalance) "••••••" else FormatUtils.formatMoney(wallet?.cashBalance ?: 0.0, wallet?.currency ?: "BDT"),
                        style = MaterialTheme.typography.labelSmall.copy(color = Color(0xFFF59E0B), fontWeight = FontWeight.Bold)
                    )
                }
            }

            // Appears only when the launch URL is http(s), matching the guard in openInBrowser.
            if (canOpenInBrowser) {
                IconButton(
                    onClick = {
                        controlsVisible = false
                        openInBrowser()
                    },
                    modifier = Modifier
                        .testTag("open_game_in_browser_button")
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(Color(0xCC070D1E))
                        .border(1.dp, Color(0x66F59E0B), CircleShape)
                ) {
                    Icon(
                        Icons.Default.OpenInBrowser,
                        contentDescription = "Open in Browser",
                        tint = Color.White,
                        modifier = Modifier.size(22.dp)
                    )
                }
            }

            // Hides the controls and opens the confirmation dialog; the game closes only on
            // confirm.
            IconButton(
                onClick = {
                    controlsVisible = false
                    showConfirmLeaveDialog = true
                },
                modifier = Modifier
                    .testTag("close_game_button")
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(Color(0xCC070D1E))
                    .border(1.dp, Color(0x40FFFFFF), CircleShape)
            ) {
                Icon(Icons.Default.Close, contentDescription = "Close Game", tint = Color.White, modifier = Modifier.size(22.dp))
            }
        }
        }

        // Confirm exit dialog
        if (showConfirmLeaveDialog) {
            // Tapping outside the dialog or choosing Stay only clears the flag; only Leave Game
            // calls onCloseGame.
            AlertDialog(
                onDismissRequest = { showConfirmLeaveDialog = false },
                confirmButton = {
                    Button(
                        onClick = {
                            showConfirmLeaveDialog = false
                            onCloseGame()
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = WinBateDanger)
                    ) {
                        Text("Leave Game", color = Color.White)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showConfirmLeaveDialog = false }) {
                        Text("Stay", color = Color.White)
                    }
                },
                title = { Text("Leave Game?", color = WinBateText, fontWeight = FontWeight.Bold) },
                text = { Text("Are you sure you want to exit the current game?", color = WinBateTextMuted) },
                containerColor = WinBateSurfaceElevated
            )
        }
    }
}
