/*
 * The sportsbook (SubScreen.SPORTSBOOK): the providers as chips over a WebView that shows the
 * chosen provider's sportsbook, or the default one until a provider is chosen. Each launch runs
 * through runSportsbookLaunch, and the WebView loads each new launch URL once. A WebView whose
 * renderer died is built again (SportsbookWebViewClient asks for it). The balance is refreshed
 * when the screen leaves.
 */
package com.example.ui.screens.sports

import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.data.model.SportsbookProvider
import com.example.ui.components.SubScreenTitleBar
import com.example.ui.components.WebViewLifecycleEffect
import com.example.ui.components.WinBatePrimaryButton
import com.example.ui.components.cleanupWebView
import com.example.ui.components.configureSafeWebView
import com.example.ui.theme.WinBateBackground
import com.example.ui.theme.WinBateDanger
import com.example.ui.theme.WinBatePrimary
import com.example.ui.viewmodel.MainViewModel
import kotlinx.coroutines.delay

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun SportsbookScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val providers by viewModel.sportsbookProviders.collectAsState()
    val language by viewModel.language.collectAsState()
    val isBn = language.lowercase().startsWith("bn")
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // null launches the default sportsbook.
    var activeProvider by remember { mutableStateOf<SportsbookProvider?>(null) }
    // Bumped by Retry to run the same launch again.
    var launchAttempt by remember { mutableIntStateOf(0) }
    // Bumped to replace the WebView with a new one.
    var webViewGeneration by remember { mutableIntStateOf(0) }
    val launchUrl = remember { mutableStateOf<String?>(null) }
    val loadedUrlInWebView = remember { mutableStateOf<String?>(null) }
    val isResolvingLaunch = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val isInitialScrimVisible = remember { mutableStateOf(true) }
    val webProgress = remember { mutableIntStateOf(0) }
    val rendererCrashCount = remember { mutableIntStateOf(0) }
    val webViewInstance = remember { mutableStateOf<WebView?>(null) }
    val isPendingRecovery = remember { mutableStateOf(false) }
    val pendingDelayedRecovery = remember { mutableStateOf(false) }

    val rebuildWebView = {
        isInitialScrimVisible.value = true
        loadedUrlInWebView.value = null
        webViewGeneration++
    }

    LaunchedEffect(Unit) { viewModel.loadSportsbookProviders() }
    LaunchedEffect(activeProvider, launchAttempt) {
        runSportsbookLaunch(
            activeProvider, viewModel, rendererCrashCount, isResolvingLaunch, loadError,
            isInitialScrimVisible, launchUrl, loadedUrlInWebView
        )
    }
    DisposableEffect(Unit) { SportsbookBalanceRefresher(viewModel) }
    // A renderer crash in the foreground asks for a new WebView shortly after.
    LaunchedEffect(pendingDelayedRecovery.value) {
        if (pendingDelayedRecovery.value) {
            delay(350L)
            pendingDelayedRecovery.value = false
            rebuildWebView()
        }
    }
    // A crash in the background waits for the screen to resume.
    WebViewLifecycleEffect(
        onResume = {
            if (isPendingRecovery.value) {
                isPendingRecovery.value = false
                rebuildWebView()
            }
        },
        webViewProvider = { webViewInstance.value }
    )

    Column(Modifier.fillMaxSize().background(WinBateBackground)) {
        SubScreenTitleBar(if (isBn) "স্পোর্টসবুক" else "Sportsbook", onBack)
        if (providers.isNotEmpty()) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(providers, key = { it.id }) { provider ->
                    FilterChip(
                        selected = provider == activeProvider,
                        onClick = { activeProvider = provider },
                        label = { Text(provider.name) }
                    )
                }
            }
        }
        if (webProgress.intValue in 1..99) {
            LinearProgressIndicator(
                progress = { webProgress.intValue / 100f },
                modifier = Modifier.fillMaxWidth().height(2.dp),
                color = WinBatePrimary
            )
        }
        Box(Modifier.fillMaxSize()) {
            key(webViewGeneration) {
                AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            configureSafeWebView(webView = this, isSoftwareRenderer = rendererCrashCount.intValue > 0)
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                            webViewClient = SportsbookWebViewClient(
                                webProgress, isInitialScrimVisible, ctx, lifecycleOwner, webViewInstance,
                                rendererCrashCount, isPendingRecovery, loadError, pendingDelayedRecovery
                            )
                            webChromeClient = SportsbookWebChromeClient(webProgress, isInitialScrimVisible)
                            webViewInstance.value = this
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    // Loads a launch URL that this WebView has not loaded yet.
                    update = { webView ->
                        val url = launchUrl.value
                        if (url != null && loadedUrlInWebView.value != url) {
                            loadedUrlInWebView.value = url
                            webProgress.intValue = 0
                            webView.loadUrl(url)
                        }
                    },
                    onRelease = {
                        if (webViewInstance.value === it) webViewInstance.value = null
                        cleanupWebView(it)
                    }
                )
            }
            val error = loadError.value
            if (error != null) {
                Column(
                    modifier = Modifier.fillMaxSize().background(WinBateBackground).padding(28.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(error, color = WinBateDanger, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    WinBatePrimaryButton(
                        text = if (isBn) "আবার চেষ্টা করুন" else "Retry",
                        onClick = { if (webViewInstance.value == null) rebuildWebView(); launchAttempt++ }
                    )
                }
            } else if (isResolvingLaunch.value || isInitialScrimVisible.value) {
                Box(Modifier.fillMaxSize().background(WinBateBackground), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = WinBatePrimary)
                }
            }
        }
    }
}

/*
 * Resolves the sportsbook launch URL into Compose state owned by the caller. It clears the old
 * error and crash count and shows the scrim. It then gets the URL from the view model for the
 * active provider, or the default sportsbook's when none is active. Finally it stores the URL
 * and clears the loaded URL so the WebView loads it again.
 */
suspend fun runSportsbookLaunch(
    activeProvider: SportsbookProvider?,
    viewModel: MainViewModel,
    rendererCrashCount: MutableIntState,
    isResolvingLaunch: MutableState<Boolean>,
    loadError: MutableState<String?>,
    isInitialScrimVisible: MutableState<Boolean>,
    launchUrl: MutableState<String?>,
    loadedUrlInWebView: MutableState<String?>
) {
    isResolvingLaunch.value = true
    loadError.value = null

    // A fresh launch restores the two-crash retry allowance that SportsbookWebViewClient checks.
    rendererCrashCount.intValue = 0
    isInitialScrimVisible.value = true

    try {
        val finalLaunchUrl = try {
            if (activeProvider != null) {
                viewModel.launchSportsbookProvider(activeProvider)
            } else {
                // Fallback to the Altenar launch URL when no provider is active
                viewModel.launchDefaultSportsbook()
            }
        } catch (e: Exception) {
            loadError.value = e.localizedMessage ?: "Unable to connect to sportsbook"
            isInitialScrimVisible.value = false
            // On failure launchUrl keeps its previous value, and the finally block still clears
            // the resolving flag.
            return
        }

        launchUrl.value = finalLaunchUrl
        loadedUrlInWebView.value = null

    } finally {
        isResolvingLaunch.value = false
    }
}

/**
 * As a DisposableEffect result, it refreshes the balance whenever the effect is disposed or
 * restarted.
 */
class SportsbookBalanceRefresher(private val viewModel: MainViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.refreshBalance()
    }
}
