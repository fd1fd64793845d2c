/*
 * Describes an app release and derives an absolute download link from a possibly relative APK
 * path.
 */
package com.example.data.model

data class AppVersionInfo(
    val version: String = "3.0.0",
    val buildNumber: Int = 252,
    val title: String? = null,
    val releaseNotes: String? = null,
    val apkUrl: String? = "/app-official.apk",
    val forceUpdate: Boolean = false,
    val minSupportedVersion: String? = null,
    val fileSizeMb: Double? = null,
    val updatedAt: String? = null,
) {
    /**
     * Resolve apkUrl to an absolute URL. A relative path
     * (e.g. "/app-official.apk") is resolved against the brand host.
     */
    val resolvedApkUrl: String
        get() {
            // Trimming first means a null or whitespace-only apkUrl counts as blank and gets the
            // default link.
            val raw = apkUrl?.trim().orEmpty()
            if (raw.isBlank()) return "https://brand.example/app-official.apk"
            // Absolute http or https links are returned unchanged apart from trimming.
            if (raw.startsWith("http://") || raw.startsWith("https://")) return raw
            val path = if (raw.startsWith("/")) raw else "/$raw"
            return "https://brand.example$path"
        }
}
