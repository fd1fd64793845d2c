package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAgeGateAcceptedPrefs(prefs: MutablePreferences, accepted: Boolean) {
    prefs[SessionManager.KEY_AGE_GATE] = accepted
}
