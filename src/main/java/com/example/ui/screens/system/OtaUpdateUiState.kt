/*
 * Immutable snapshot of update UI state; every field has a default, so a no-argument instance is
 * hidden and idle, with zero progress and no error.
 */
package com.example.ui.screens.system

import com.example.data.model.AppVersionInfo

data class OtaUpdateUiState(
    val visible: Boolean = false,
    val versionInfo: AppVersionInfo? = null,
    val isForceUpdate: Boolean = false,
    val stage: OtaDownloadStage = OtaDownloadStage.IDLE,
    val progress: Float = 0f,
    val downloadedMb: Double = 0.0,
    val totalMb: Double = 0.0,
    val errorMessage: String? = null,
)
