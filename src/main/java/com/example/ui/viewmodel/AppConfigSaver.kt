/*
 * Stores the given app config through the view model's catalog cache.
 */
package com.example.ui.viewmodel

import com.example.data.model.AppConfig

internal suspend fun MainViewModel.appConfigSaver(config: AppConfig) {
    catalogCache.saveAppConfig(config)
}
