/*
 * Suspends while the view model's repository returns the app config. The repository answers a
 * failed fetch with the preview config and marks the API as not live; that answer is thrown as an
 * error here, so callers keep the config they have.
 */
package com.example.ui.viewmodel

import com.example.data.api.ApiException
import com.example.data.model.AppConfig

internal suspend fun fetchAppConfig(model: MainViewModel): AppConfig = model.repository.getAppConfig()
    .also { if (!model.repository.isLiveApi()) throw ApiException(-1, "Unable to load the app configuration.") }
