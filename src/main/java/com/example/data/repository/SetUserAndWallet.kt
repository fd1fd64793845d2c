/*
 * Writes user and wallet JSON strings into preferences.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.setUserAndWallet(
    userJson: String?,
    walletJson: String?,
) {
    // A null argument skips its write, keeping the earlier value.
    userJson?.let { this[SessionManager.KEY_USER] = it }
    walletJson?.let { this[SessionManager.KEY_WALLET] = it }
}
