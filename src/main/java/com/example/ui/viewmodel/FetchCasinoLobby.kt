/*
 * Suspends while the repository loads lobby data by code, passing null for its first and third
 * arguments.
 */
package com.example.ui.viewmodel

import com.example.data.model.CasinoLobbyData

internal suspend fun fetchCasinoLobby(model: MainViewModel, cleanCode: String, fallbackName: String?): CasinoLobbyData = model.repository.getCasinoLobby(null, cleanCode, null, fallbackName)
