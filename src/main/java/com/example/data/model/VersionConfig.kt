/*
 * Carries the minimum and latest app versions plus an update URL for each platform. Defaults cover
 * any fields that are not supplied.
 */
package com.example.data.model

data class VersionConfig(
    val minVersion: String = "1.0.0",
    val latestVersion: String = "2.9.0",
    val androidUpdateUrl: String = "https://app-download.example/android-release.apk",
    val iosUpdateUrl: String = ""
)
