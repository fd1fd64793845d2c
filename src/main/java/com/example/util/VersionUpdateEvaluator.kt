/*
 * Decides whether to show an update prompt by comparing the server's release info with the
 * installed app, which a recorded completed OTA can raise. One stateless call first derives the
 * effective version and build. It then checks for a newer build, a newer version or an unmet
 * minimum, and finally applies any earlier dismissal. Callers pass the stored completion and
 * dismissal values each time.
 */
package com.example.util

import com.example.data.model.AppVersionInfo

object VersionUpdateEvaluator {
    fun evaluate(
        serverInfo: AppVersionInfo,
        installedVersionName: String,
        installedBuildNumber: Long,
        completedOtaVersion: String?,
        completedOtaBuild: Int,
        dismissedOtaVersion: String?,
        dismissedOtaBuild: Int,
        manual: Boolean
    ): VersionUpdateDecision {
        // A completed OTA version replaces the installed name only when compareVersions ranks it
        // higher, so an older record cannot lower it.
        val effectiveVersion = if (!completedOtaVersion.isNullOrBlank() &&
            VersionComparator.compareVersions(completedOtaVersion, installedVersionName) > 0
        ) completedOtaVersion else installedVersionName
        // The larger build wins; for example, installed 40 and a completed OTA build of 42 give
        // 42.
        val effectiveBuild = maxOf(installedBuildNumber, completedOtaBuild.toLong())

        // A server build of zero or less counts as absent and never signals an update on its own.
        val newerBuild = serverInfo.buildNumber > 0 && serverInfo.buildNumber > effectiveBuild
        val newerVersion = serverInfo.version.isNotBlank() &&
            VersionComparator.compareVersions(serverInfo.version, effectiveVersion) > 0
        val belowMinimum = !serverInfo.minSupportedVersion.isNullOrBlank() &&
            VersionComparator.compareVersions(serverInfo.minSupportedVersion, effectiveVersion) > 0
        val hasUpdate = newerBuild || newerVersion || belowMinimum
        // A minimum above the effective version forces the update even when the server's force
        // flag is off.
        val isForceUpdate = serverInfo.forceUpdate || belowMinimum

        // With no update there is never a dialog, even for a manual check.
        if (!hasUpdate) {
            return VersionUpdateDecision(
                shouldShowDialog = false,
                isForceUpdate = false,
                currentVersionName = effectiveVersion,
                currentBuildNumber = effectiveBuild
            )
        }

        // With build numbers on both sides, a dismissal covers every build up to the dismissed one
        // unless the server version is newer; otherwise only the exact dismissed version counts.
        val dismissedThisRelease = when {
            // For example, after dismissing build 47, a server build of 45 with the same version
            // stays dismissed, while build 48 prompts again.
            serverInfo.buildNumber > 0 && dismissedOtaBuild > 0 ->
                serverInfo.buildNumber <= dismissedOtaBuild && (serverInfo.version.isBlank() ||
                    dismissedOtaVersion.isNullOrBlank() ||
                    VersionComparator.compareVersions(serverInfo.version, dismissedOtaVersion) <= 0)
            else -> !dismissedOtaVersion.isNullOrBlank() && serverInfo.version.isNotBlank() &&
                VersionComparator.compareVersions(serverInfo.version, dismissedOtaVersion) == 0
        }

        // Manual checks and forced updates always show the dialog and ignore any dismissal.
        val shouldShowDialog = manual || isForceUpdate || !dismissedThisRelease

        return VersionUpdateDecision(
            shouldShowDialog = shouldShowDialog,
            isForceUpdate = isForceUpdate,
            currentVersionName = effectiveVersion,
            currentBuildNumber = effectiveBuild
        )
    }
}
