/*
 * Holds the main screen's session, sound and rewards-tab state, and runs the mission-claim flow.
 * claimMissionTarget refuses to start if a claim is already running or the user is logged out. It
 * then calls the repository on the IO dispatcher and patches the cached targets locally. After
 * that it plays a haptic and a sound, raises the celebration popup state and a toast, and starts a
 * silent reload. The haptic helpers choose the vibrator API by SDK level and swallow their own
 * failures. _claimingTargetId acts as the one-claim-at-a-time lock, and the finally block always
 * releases it.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.ApiException
import com.example.data.model.PlayerTargetsData
import com.example.data.repository.SessionManager
import com.example.data.repository.WinBateRepository
import com.example.util.RewardsTargetsParser
import com.example.util.SoundFx
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One SessionManager instance is shared by the repository and by the login checks here, so
     * both read the same session.
     */
    private val sessionManager = SessionManager(application)
    val repository = WinBateRepository(sessionManager)

    // ─── Sound FX ───────────────────────────────────────────────────────────
    internal val sfx: SoundFx = SoundFx.getInstance(application)
    /**
     * Turns the session flow into a StateFlow seeded with the current synchronous login value;
     * upstream collection stops 5000 ms after the last subscriber leaves, so a brief resubscribe
     * such as a configuration change keeps it running.
     */
    val isLoggedIn: StateFlow<Boolean> = sessionManager.isLoggedInFlow.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), sessionManager.isLoggedIn()
    )


    // ─── Player Targets (Mission / Rewards tab) ─────────────────────────
    private val _playerTargets = MutableStateFlow<PlayerTargetsData?>(null)

    /** Mission ID currently being claimed (null = idle). */
    private val _claimingTargetId = MutableStateFlow<String?>(null)


    /** Quick filter passed along when the targets are reloaded. */
    private val _targetsQuickFilter = MutableStateFlow<String?>(null)


    /** UI state for the mission‑claim celebration popup. Null = hidden. */
    private val _claimPopupState = MutableStateFlow<MissionClaimPopupState?>(null)


    /**
     * Claim a completed mission target.
     *
     * Flow:
     *  1. Server-side claim call in the background.
     *  2. Success → haptic, mark the target as claimed locally, play a sound,
     *     show the celebration popup and a success toast, then refresh targets and balance.
     *  3. Failure → show an error toast.
     */
    fun claimMissionTarget(targetId: String, targetType: String) {
        // Blank IDs are ignored, and so is any call made while another claim is running; a second
        // tap during a claim is dropped without feedback.
        if (targetId.isBlank() || _claimingTargetId.value != null) return
        // Logged-out users get an error toast and no network call is made.
        if (!sessionManager.isLoggedIn()) {
            showToast("পুরস্কার সংগ্রহ করতে লগইন করুন।", true)
            return
        }
        // Set before the coroutine starts so the guard above blocks repeats at once; the finally
        // block clears it whether the claim succeeds or fails.
        _claimingTargetId.value = targetId
        // ── EXECUTE IN BACKGROUND ─────────────────────────────────────────
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Any exception here skips every local update below and goes straight to the catch
                // blocks.
                val result = repository.claimMissionTarget(targetId, targetType)

                // ── CELEBRATION HAPTIC ────────────────────────────────────
                triggerCelebrationHaptic()

                // ── UPDATE LOCAL TARGETS STATE ────────────────────────────
                val current = _playerTargets.value
                // Extract from mission object directly for accuracy
                val claimedMission = current?.dailyTargets?.running
                    ?.firstOrNull { it.id == targetId }
                // The reward amount comes from the first source that has one: a positive server
                // amount, then the cached running mission's amount, then a type-specific field.
                // Example: the server returns 0.0, no running mission matches, and targetType is
                // "rebate"; the upper-cased type selects rebate.availableAmount.
                val rewardAdded = result.rewardAmount?.takeIf { it > 0 }
                    ?: claimedMission?.rewardAmount
                    ?: when (targetType.uppercase()) {
                        "REBATE"  -> current?.rebate?.availableAmount ?: 0.0
                        "SIGN_IN" -> current?.signIn?.todayRewardAmount ?: 0.0
                        "VIP"     -> current?.vip?.upgradeBonusAmount ?: 0.0
                        else      -> 0.0
                    }
                // A missing or blank mission title falls back to a fixed Bengali title chosen by
                // target type, using the same upper-cased type match.
                val displayTitle = claimedMission?.title
                    ?.takeIf { it.isNotBlank() }
                    ?: when (targetType.uppercase()) {
                        "REBATE"  -> "ইনস্ট্যান্ট রিবেট পুরস্কার"
                        "SIGN_IN" -> "দৈনিক সাইন ইন বোনাস"
                        "VIP"     -> "ভিআইপি আপগ্রেড বোনাস"
                        else      -> "দৈনিক মিশন পুরস্কার"
                    }

                // With no cached targets nothing is patched here; the popup and toast still use
                // the fallback values.
                if (current != null) {
                    // ── UPDATE THE MISSION IN RUNNING LIST ─────────────────
                    val updatedRunning = current.dailyTargets.running.map { mission ->
                        if (mission.id == targetId) {
                            // Marks only the claimed mission as done, so the list reflects the
                            // claim before the reload runs.
                            mission.copy(isCompleted = true, isClaimed = true, isClaimable = false)
                        } else mission
                    }
                    // ── REBUILD HEADER COUNTS ──────────────────────────────
                    val newClaimableCount = updatedRunning.count { it.isClaimable && !it.isClaimed }
                    // The claimable count is recounted from the patched list rather than
                    // decremented, so it always matches the list.
                    val updatedReady = current.ready.copy(claimable = newClaimableCount)
                    // Example: a total of 120.0 and a reward of 30.0 give 150.0 locally.
                    val newTotalEarned = current.totalRewardsEarned + rewardAdded
                    _playerTargets.value = current.copy(
                        dailyTargets = current.dailyTargets.copy(running = updatedRunning),
                        ready = updatedReady,
                        totalRewardsEarned = newTotalEarned
                    )
                }

                // ── CASH DEPOSIT SOUND ────────────────────────────────────
                sfx.play(SoundFx.Cue.DEPOSIT)

                // ── BALANCE + CELEBRATION POPUP ───────────────────────────
                val newBalance = result.newBalance
                    ?: getWallet().value?.cashBalance
                // A non-null value shows the popup; dismissClaimPopup hides it again by setting
                // null.
                _claimPopupState.value = MissionClaimPopupState(
                    title   = displayTitle,
                    rewardAmount = rewardAdded,
                    message = result.message?.takeIf { it.isNotBlank() },
                    newBalance = newBalance
                )

                // ── BANGLA SUCCESS TOAST ──────────────────────────────────
                val rewardText = if (rewardAdded > 0) {
                    "+৳${RewardsTargetsParser.formatBdtAmount(rewardAdded)} BDT "
                } else ""
                // The server's message is used when it is not blank; otherwise the default toast
                // includes the formatted amount only when the reward is above zero.
                val msg = result.message?.takeIf { it.isNotBlank() }
                    ?: "🎉 ${rewardText}পুরস্কার আপনার ওয়ালেটে যোগ হয়েছে!"
                showToast(msg, false)

                // ── SILENT BACKGROUND REFRESH ─────────────────────────────
                loadPlayerTargets(_targetsQuickFilter.value, silent = true)
                // Runs after the targets reload is requested, using the quick filter saved for the
                // targets.
                refreshBalance()

            } catch (e: ApiException) {
                // ── API FAILURE ───────────────────────────────────────────
                showToast(e.errorMessage, true)
            } catch (e: Exception) {
                // ── OTHER FAILURE ─────────────────────────────────────────
                showToast("পুরস্কার সংগ্রহ করা যায়নি। আবার চেষ্টা করুন।", true)
            } finally {
                // ── CLEANUP LOADING … ─────────────────────────────────────
                _claimingTargetId.value = null
            }
        }
    }

    fun dismissClaimPopup() {
        _claimPopupState.value = null
    }

    /**
     * Celebration haptic: a double-burst vibration pattern.
     * Falls back to a short single pulse if the pattern fails.
     *
     * Haptic Pattern Timings (ms): [0ms initial wait, 45ms burst, 55ms pause, 85ms burst]
     */
    fun triggerCelebrationHaptic() {
        // Any exception from the waveform path falls back to triggerHaptic's single pulse.
        try {
            val app = getApplication<Application>()
            // Timings alternate off and on, starting with off, and the amplitudes match them index
            // for index. The result is a 45 ms burst at 180, a 55 ms gap, then an 85 ms burst at
            // 255; a repeat index of -1 plays the pattern once.
            val timings = longArrayOf(0, 45, 55, 85)
            val amplitudes = intArrayOf(0, 180, 0, 255)

            // API 31 and up go through VibratorManager, and API 26 to 30 use Vibrator with a
            // VibrationEffect. Older devices use the deprecated pattern call, which takes no
            // amplitudes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vm?.defaultVibrator?.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1))
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val vibrator = app.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                vibrator?.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1))
            } else {
                @Suppress("DEPRECATION")
                val vibrator = app.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                @Suppress("DEPRECATION")
                vibrator?.vibrate(timings, -1)
            }
        } catch (_: Exception) {
            triggerHaptic()
        }
    }

    /**
     * Gives a single 50 ms pulse at the default amplitude; every exception is swallowed, so a
     * haptic failure never reaches the caller.
     */
    internal fun triggerHaptic() {
        try {
            val app = getApplication<Application>()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vm?.defaultVibrator?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                val vibrator = app.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                @Suppress("DEPRECATION")
                vibrator?.vibrate(50)
            }
        } catch (_: Exception) { }
    }
}
