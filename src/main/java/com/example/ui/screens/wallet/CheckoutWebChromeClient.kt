/*
 * Copies the WebView's load percentage into Compose state and keeps the loading flag true until
 * progress reaches 100.
 */
package com.example.ui.screens.wallet

import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class CheckoutWebChromeClient(
    private val progress: MutableIntState,
    private val isLoading: MutableState<Boolean>
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        progress.intValue = newProgress
        // At 99 this stays true; at 100 it turns false.
        isLoading.value = newProgress < 100
    }
}
