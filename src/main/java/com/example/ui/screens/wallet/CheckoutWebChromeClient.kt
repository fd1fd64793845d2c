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
    private val progressDelegate: MutableIntState,
    private val isLoadingDelegate: MutableState<Boolean>
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        progressDelegate.intValue = newProgress
        // At 99 this stays true; at 100 it turns false.
        isLoadingDelegate.value = newProgress < 100
    }
}
