/*
 * Wipes the catalog cache directory and all cacheDir entries once per version change, then records
 * the current version code.
 */
package com.example.util

import android.content.Context
import java.io.File
import kotlin.io.deleteRecursively

object AppUpgradeCacheReset {

    private const val PREFS = "winbate_app_upgrade"
    private const val KEY_LAST_VERSION = "last_version_code"
    private const val CATALOG_CACHE_DIR = "winbate_catalog_cache"

    fun runIfVersionChanged(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Version code of the installed build.
        val current = AppUpdaterManager.getInstalledAppInfo(context).buildNumber.toInt()
        val last = prefs.getInt(KEY_LAST_VERSION, -1)
        // A first run reads -1, which never equals a version code, so it clears as well.
        if (last == current) return false

        runCatching {
            File(context.filesDir, CATALOG_CACHE_DIR).deleteRecursively()
        }
        // Separate runCatching blocks mean one failed deletion still lets the other deletion and
        // the version write run.
        runCatching {
            context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        }

        prefs.edit().putInt(KEY_LAST_VERSION, current).commit()
        return true
    }
}
