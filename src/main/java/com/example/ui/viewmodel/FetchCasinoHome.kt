/*
 * Suspends while the repository loads casino home data for a code and fallback name.
 */
package com.example.ui.viewmodel

import com.example.data.model.CasinoHomeData

internal suspend fun fetchCasinoHome(model: MainViewModel, cleanCode: String, fallbackName: String?): CasinoHomeData? = model.repository.getCasinoHome(cleanCode, fallbackName)
