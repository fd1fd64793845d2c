/*
 * Checks how version strings compare and when the evaluator shows an update dialog or forces one.
 * Each case runs against a fixed installed release, with optional completed, dismissed and
 * manual-check inputs.
 */
package com.example.util

import com.example.data.model.AppVersionInfo
import com.example.util.VersionComparator.compareVersions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** VersionComparator and VersionUpdateEvaluator: when the app offers or forces an update. */
class VersionUpdateTest {
    /** The installed app is 3.0.0, build 300. */
    private fun eval(
        server: AppVersionInfo, completed: String? = null, completedBuild: Int = 0,
        dismissed: String? = null, dismissedBuild: Int = 0, manual: Boolean = false
    ) = VersionUpdateEvaluator.evaluate(server, "3.0.0", 300, completed, completedBuild, dismissed, dismissedBuild, manual)

    @Test
    fun versionsCompareNumericallyPartByPart() {
        // A leading "v" is ignored and missing parts count as zero.
        assertEquals(0, compareVersions("v1.2", "1.2.0"))
        assertEquals(1, compareVersions("1.10", "1.9"))
        // Suffixes such as "-beta" or "rc1" are dropped, so 2.0.1 is below 2.0.2 and 3.0rc1 equals
        // 3.0.
        assertEquals(-1, compareVersions("2.0.1-beta", "2.0.2"))
        assertEquals(0, compareVersions("3.0rc1", "3.0"))
        // A blank string ranks below "1".
        assertEquals(1, compareVersions("1", " "))
    }

    @Test
    fun noUpdateMeansNoDialogEvenWhenAskedAndACompletedUpdateCountsAsInstalled() {
        assertFalse(eval(AppVersionInfo("3.0.0", 300), manual = true).shouldShowDialog)
        // A completed 3.1.0 build 310 replaces the installed 3.0.0 as current, so the same server
        // release gives no dialog.
        val afterOta = eval(AppVersionInfo("3.1.0", 310), completed = "3.1.0", completedBuild = 310)
        assertFalse(afterOta.shouldShowDialog)
        assertEquals("3.1.0" to 310L, afterOta.currentVersionName to afterOta.currentBuildNumber)
        // An older completed 2.9.0 does not replace the installed 3.0.0.
        assertEquals("3.0.0", eval(AppVersionInfo("3.0.0", 0), completed = "2.9.0").currentVersionName)
    }

    @Test
    fun aDismissedReleaseStaysQuietUntilANewerOneOrAManualCheck() {
        assertFalse(eval(AppVersionInfo("3.1.0", 310), dismissed = "3.1.0", dismissedBuild = 310).shouldShowDialog)
        // A server build of 0 is matched on the version name alone.
        assertFalse(eval(AppVersionInfo("3.1.0", 0), dismissed = "3.1.0").shouldShowDialog)
        assertTrue(eval(AppVersionInfo("3.1.0", 311), dismissed = "3.1.0", dismissedBuild = 310).shouldShowDialog)
        // A higher version name shows the dialog even though its build, 305, is below the
        // dismissed 310.
        assertTrue(eval(AppVersionInfo("3.2.0", 305), dismissed = "3.1.0", dismissedBuild = 310).shouldShowDialog)
        // A manual check overrides the dismissal.
        assertTrue(eval(AppVersionInfo("3.1.0", 310), dismissed = "3.1.0", dismissedBuild = 310, manual = true).shouldShowDialog)
    }

    @Test
    fun aMinimumAboveTheInstalledVersionOrTheServerFlagForcesTheUpdate() {
        // Minimum 3.0.1 exceeds installed 3.0.0, so the update is forced even though the offered
        // version equals the installed one and was dismissed.
        val belowMinimum = eval(AppVersionInfo("3.0.0", 0, minSupportedVersion = "3.0.1"), dismissed = "3.0.0")
        assertTrue(belowMinimum.shouldShowDialog && belowMinimum.isForceUpdate)
        val flagged = eval(AppVersionInfo("3.1.0", 310, forceUpdate = true), dismissed = "3.1.0", dismissedBuild = 310)
        assertTrue(flagged.shouldShowDialog && flagged.isForceUpdate)
    }
}
