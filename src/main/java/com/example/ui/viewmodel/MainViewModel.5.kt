package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.SessionManager
import com.example.data.repository.WinBateRepository
import com.example.ui.screens.system.OtaDownloadStage
import com.example.ui.screens.system.OtaUpdateUiState
import com.example.util.AppUpdaterManager
import com.example.util.VersionUpdateEvaluator
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionManager = SessionManager(application)
    private val repository = WinBateRepository(application, sessionManager)

    private val _showAgeGate = MutableStateFlow(false)
    private val _otaUpdateState = MutableStateFlow(OtaUpdateUiState())

    // Throttling and job tracking for update checks and downloads
    private var lastUpdateCheckMs: Long = 0L
    private var updateCheckJob: Job? = null
    private var updateDownloadJob: Job? = null
    private var pendingInstallApkFile: File? = null

    fun checkForUpdates(manual: Boolean = false) {
        val now = System.currentTimeMillis()
        val currentStage = _otaUpdateState.value.stage
        if (currentStage == OtaDownloadStage.DOWNLOADING
            || currentStage == OtaDownloadStage.INSTALLING) {
            return // Prevent checks during active procedures
        }
        if (!manual && now - lastUpdateCheckMs < 60000L) return // Throttle automatic checks to one per minute
        if (updateCheckJob?.isActive == true && !manual) return
        lastUpdateCheckMs = now

        updateCheckJob = viewModelScope.launch {
            val app = getApplication<Application>()
            val justInstalled = sessionManager.reconcileInstalledUpdate()
            if (justInstalled && _otaUpdateState.value.visible) {
                _otaUpdateState.value = OtaUpdateUiState(visible = false)
            }

            val remoteInfo = repository.getAppVersion()
            if (remoteInfo == null) {
                if (manual) {
                    val lang = language.value.lowercase()
                    val msg = if (lang.startsWith("bn")) {
                        "\u0986\u09aa\u09a1\u09c7\u099f \u09b8\u09be\u09b0\u09cd\u09ad\u09be\u09b0\u09c7\u09b0 \u09b8\u09be\u09a5\u09c7 \u09b8\u0982\u09af\u09cb\u0997 \u0995\u09b0\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf\u0964"
                    } else {
                        "Unable to reach update server right now."
                    }
                    showToast(msg, true)
                }
                return@launch
            }

            val activeVersionInfo = AppUpdaterManager.getInstalledAppInfo(app)
            val decision = VersionUpdateEvaluator.evaluate(
                serverInfo = remoteInfo,
                appVersionName = activeVersionInfo.versionName,
                appBuildNumber = activeVersionInfo.buildNumber,
                completedOtaVersion = sessionManager.completedOtaVersion,
                completedOtaBuild = sessionManager.completedOtaBuild,
                dismissedOtaVersion = sessionManager.dismissedOtaVersion,
                dismissedOtaBuild = sessionManager.dismissedOtaBuild,
                manual = manual
            )

            if (decision.shouldShowDialog) {
                _otaUpdateState.value = OtaUpdateUiState(
                    visible = true,
                    versionInfo = remoteInfo,
                    isForceUpdate = decision.isForceUpdate,
                    stage = OtaDownloadStage.IDLE,
                    totalSizeMb = remoteInfo.fileSizeMb ?: 0.0
                )
            } else {
                if (_otaUpdateState.value.visible) {
                    _otaUpdateState.value = OtaUpdateUiState(visible = false)
                }
                if (manual) {
                    val lang = language.value.lowercase()
                    val ver = decision.currentVersionName
                    val msg = if (lang.startsWith("bn")) {
                        "\u0986\u09aa\u09a8\u09bf \u09b8\u09b0\u09cd\u09ac\u09b6\u09c7\u09b7 \u09ad\u09be\u09b0\u09cd\u09b8\u09a8 (v$ver) \u09ac\u09cd\u09af\u09ac\u09b9\u09be\u09b0 \u0995\u09b0\u099b\u09c7\u09a8\u0964"
                    } else {
                        "You are on the latest version (v$ver)."
                    }
                    showToast(msg, false)
                }
            }
        }
    }

    fun startOtaDownload() {
        val currentState = _otaUpdateState.value
        val remoteInfo = currentState.versionInfo ?: return
        if (updateDownloadJob?.isActive == true) return

        updateDownloadJob = viewModelScope.launch {
            _otaUpdateState.value = currentState.copy(
                stage = OtaDownloadStage.DOWNLOADING,
                progress = 0f,
                downloadedMb = 0.0,
                totalSizeMb = remoteInfo.fileSizeMb ?: 0.0,
                errorMessage = null
            )

            try {
                val app = getApplication<Application>()
                val apkFile = AppUpdaterManager.downloadApk(
                    context = app,
                    resolvedUrl = remoteInfo.resolvedApkUrl,
                    fallbackSize = remoteInfo.fileSizeMb
                ) { currentProgress, downloadedMb, totalMb ->
                    _otaUpdateState.value = _otaUpdateState.value.copy(
                        progress = currentProgress,
                        downloadedMb = downloadedMb,
                        totalSizeMb = totalMb
                    )
                }

                pendingInstallApkFile = apkFile
                triggerApkInstall()

            } catch (e: Exception) {
                _otaUpdateState.value = _otaUpdateState.value.copy(
                    stage = OtaDownloadStage.ERROR,
                    errorMessage = e.localizedMessage ?: "\u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u09ac\u09cd\u09af\u09b0\u09cd\u09a5 \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8\u0964"
                )
            }
        }
    }

    fun triggerApkInstall() {
        val app = getApplication<Application>()
        val targetFile = pendingInstallApkFile 
            ?: AppUpdaterManager.getUpdateApkFile(app)

        if (!targetFile.exists() || targetFile.length() <= 0L) {
            startOtaDownload()
            return
        }

        if (!AppUpdaterManager.canInstallPackages(app)) {
            _otaUpdateState.value = _otaUpdateState.value.copy(
                stage = OtaDownloadStage.AWAITING_INSTALL_PERMISSION,
                progress = 1f
            )
            return
        }

        val targetRemote = _otaUpdateState.value.versionInfo
        if (targetRemote != null) {
            sessionManager.recordPendingOtaInstall(targetRemote.version, targetRemote.buildNumber)
        }

        _otaUpdateState.value = _otaUpdateState.value.copy(
            stage = OtaDownloadStage.INSTALLING,
            progress = 1f
        )

        val success = AppUpdaterManager.installApk(app, targetFile)
        if (!success) {
            _otaUpdateState.value = _otaUpdateState.value.copy(
                stage = OtaDownloadStage.ERROR,
                errorMessage = "\u09aa\u09cd\u09af\u09be\u0995\u09c7\u099c \u0987\u09a8\u09b8\u09cd\u099f\u09b2\u09be\u09b0 \u099a\u09be\u09b2\u09c1 \u0995\u09b0\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf\u0964"
            )
        }
    }

    fun openInstallUnknownSourcesSettings() {
        AppUpdaterManager.openUnknownSourcesSettings(getApplication())
    }

    fun onResumeCheckPendingInstall() {
        val state = _otaUpdateState.value
        val succeeded = sessionManager.reconcileInstalledUpdate()
        if (succeeded && state.visible) {
            _otaUpdateState.value = OtaUpdateUiState(visible = false)
            return
        }

        if (state.visible && state.stage == OtaDownloadStage.AWAITING_INSTALL_PERMISSION) {
            val app = getApplication<Application>()
            if (AppUpdaterManager.canInstallPackages(app)) {
                triggerApkInstall()
            }
        } else if (state.visible && state.stage == OtaDownloadStage.INSTALLING) {
            // Installer returned without the update being applied; go back to idle
            _otaUpdateState.value = state.copy(stage = OtaDownloadStage.IDLE)
        }
    }

    fun dismissOtaDialog() {
        val current = _otaUpdateState.value
        if (current.isForceUpdate || current.stage == OtaDownloadStage.DOWNLOADING) return

        current.versionInfo?.let { v ->
            sessionManager.markOtaDismissed(v.version, v.buildNumber)
        }
        _otaUpdateState.value = current.copy(visible = false)
    }

    fun acceptAgeGate() {
        viewModelScope.launch {
            sessionManager.setAgeGateAccepted(true)
            _showAgeGate.value = false
        }
    }
}
