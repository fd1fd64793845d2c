/*
 * Private helpers for a casino screen's Compose UI: the buttons of a login-required dialog, the
 * tiles of a provider picker grid, and small wrappers that hand values to setLoginRequiredDialog
 * and setProviderSearch. State is shared through MutableState holders owned by the caller. Both
 * dialog buttons and every provider tile close their dialog or sheet before any further action.
 */
package com.example.ui.screens.casino

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.example.R
import com.example.data.model.ActiveVendor
import com.example.ui.theme.winBatePrimary

private fun dismissLoginDialog(loginRequiredDialog: MutableState<Boolean>) {
    setLoginRequiredDialog(loginRequiredDialog, false)
}

@Composable
private fun LoginButton(
    onNavigateToLogin: () -> Unit,
    loginRequiredDialog: MutableState<Boolean>
) {
    // The click lambda is remembered with onNavigateToLogin as its key, so recompositions reuse it
    // until that callback changes.
    Button(
        onClick = remember(onNavigateToLogin) {
            {
                // The dialog is closed first, so it is already hidden when navigation starts.
                setLoginRequiredDialog(loginRequiredDialog, false)
                onNavigateToLogin()
            }
        },
        colors = ButtonDefaults.buttonColors(containerColor = winBatePrimary)
    ) { Text(stringResource(R.string.app), fontWeight = FontWeight.Bold) }
}

@Composable
private fun LoginDismissButton(
    loginRequiredDialog: MutableState<Boolean>
) {
    TextButton(onClick = remember { { setLoginRequiredDialog(loginRequiredDialog, false) } }) {
        Text(stringResource(R.string.app_5))
    }
}

private fun LazyGridScope.providerGridItems(
    filteredSheetVendors: List<ActiveVendor>,
    onOpenProvider: (String) -> Unit,
    selectedVendor: State<ActiveVendor?>,
    showProviderSheet: MutableState<Boolean>
) {
    // Keys are vendor codes, so each code must be unique in filteredSheetVendors, or the lazy grid
    // throws. The single contentType lets every tile reuse the same layout.
    items(
        items = filteredSheetVendors,
        key = { it.code },
        contentType = { "provider_grid_tile" }
    ) { vendor ->
        ProviderGridTile(
            vendor = vendor,
            isSelected = selectedVendor.value?.code == vendor.code,
            onClick = {
                showProviderSheet.value = false
                onOpenProvider(vendor.code)
            }
        )
    }
}

/**
 * Clearing passes the empty string as the new query.
 */
private fun clearProviderSearch(providerSearch: MutableState<String>) {
    setProviderSearch(providerSearch, "")
}

private fun providerSearchChanged(providerSearch: MutableState<String>, query: String) {
    setProviderSearch(providerSearch, query)
}
