/*
 * Holds one update check's result: show prompt, force flag, and effective installed version and
 * build.
 */
package com.example.util

data class VersionUpdateDecision(
    val shouldShowDialog: Boolean,
    val isForceUpdate: Boolean,
    val currentVersionName: String,
    val currentBuildNumber: Long
)
