/*
 * Suspends while the view model's repository returns the app config.
 */
package com.example.ui.viewmodel

import com.example.data.model.AppConfig

internal suspend fun fetchAppConfig(model: MainViewModel): AppConfig = model.repository.getAppConfig()
