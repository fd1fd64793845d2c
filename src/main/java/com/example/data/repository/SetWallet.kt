/*
 * Replaces the stored wallet JSON with the given string.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.setWallet(walletJson: String) {
    this[SessionManager.KEY_WALLET] = walletJson
}
