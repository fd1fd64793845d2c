/*
 * Copies WebView load progress into Compose state and hides the initial scrim once progress
 * reaches 20, so content shows before the page finishes loading.
 */
package com.example.ui.screens.sports

import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class SportsbookWebChromeClient(
    val webProgress: MutableIntState,
    val isInitialScrimVisible: MutableState<Boolean>
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        webProgress.intValue = newProgress
        if (newProgress >= 20) isInitialScrimVisible.value = false
    }
}
