/*
 * Hands a refreshed config to the view model's catalog cache via saveAppConfig.
 */
package com.example.ui.viewmodel

import com.example.data.model.AppConfig

internal fun saveRefreshedConfig(model: MainViewModel, config: AppConfig) { model.catalogCache.saveAppConfig(config) }
