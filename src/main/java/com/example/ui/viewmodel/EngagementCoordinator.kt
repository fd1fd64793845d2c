/*
 * Coordinates engagement popups from four state flows: every change to login, targets, wallet or
 * language runs onDataChanged, which turns target changes into banner events, rebuilds the inbox
 * and may schedule the startup modal. The modal and banner paths share the surface-ready flag, the
 * modal and heads-up flows and the persisted store, and each re-checks them after its delay
 * because state can change while it waits. Banners go through a de-duplicating queue and one pump
 * job that spaces them at least BANNER_GAP_MS apart. Nothing is shown until setSurfaceReady(true)
 * has been called.
 */
package com.example.ui.viewmodel

import com.example.data.model.PlayerTargetsData
import com.example.data.model.Wallet
import com.example.data.repository.EngagementPopupStore
import com.example.data.repository.EngagementStateStore
import com.example.util.EngagementKind
import com.example.util.EngagementPopup
import com.example.util.EngagementPopupEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine

/**
 * Drives the in-app engagement popups (startup modal, mission inbox and live
 * event banners).
 *
 * Popup selection lives in [EngagementPopupEngine]; this class handles the
 * on-screen scheduling, the per-day and per-session caps and the persisted
 * shown state kept in [store].
 */
class EngagementCoordinator(
    private val scope: CoroutineScope,
    private val store: EngagementStateStore,
    private val isLoggedIn: StateFlow<Boolean>,
    private val targets: StateFlow<PlayerTargetsData?>,
    private val wallet: StateFlow<Wallet?>,
    private val language: StateFlow<String>,
    private val refreshTargets: () -> Unit,
    private val haptic: () -> Unit,
    private val sound: (Boolean) -> Unit = { _ -> },
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    // Delays are in milliseconds; the refresh interval is 5 × 60 × 1000 = 300,000 ms. The modal
    // cap is counted per day in the store, while the banner cap uses an in-memory counter.
    companion object {
        const val GUEST_DELAY_MS = 6_000L
        const val STARTUP_DELAY_MS = 1_800L
        const val BANNER_GAP_MS = 25_000L
        const val FOLLOW_UP_DELAY_MS = 45_000L
        const val REFRESH_INTERVAL_MS = 5 * 60 * 1000L
        const val MAX_MODALS_PER_DAY = 3
        const val MAX_BANNERS_PER_SESSION = 5
    }

    private val _modal = MutableStateFlow<EngagementPopup?>(null)
    /** The modal currently on screen, or null. */
    val modal: StateFlow<EngagementPopup?> = _modal.asStateFlow()

    private val _headsUp = MutableStateFlow<EngagementPopup?>(null)
    /** The live session banner currently on screen, or null. */
    val headsUp: StateFlow<EngagementPopup?> = _headsUp.asStateFlow()

    private val _inbox = MutableStateFlow<List<EngagementPopup>>(emptyList())
    /** Current popup candidates for the inbox. */
    val inbox: StateFlow<List<EngagementPopup>> = _inbox.asStateFlow()

    // surfaceReady gates every show; sessionModalShown is cleared only on a login change, and
    // lastBannerAt of 0 means no banner yet, so the pump skips the gap wait.
    private var surfaceReady = false
    private var sessionModalShown = false
    private var bannersThisSession = 0
    private var lastBannerAt: Long = 0L

    // previousSnapshot is the baseline for the live-event diff; lastLoggedIn stays null until the
    // first emission so that first value is not treated as a login change.
    private var previousSnapshot: PlayerTargetsData? = null
    private var lastLoggedIn: Boolean? = null

    private val bannerQueue = ArrayDeque<EngagementPopup>()
    // Keys are never removed when a banner is pumped or dropped, so an event key is queued at most
    // once until a login change clears this set.
    private val queuedKeys = HashSet<String>()

    private var startupJob: Job? = null
    private var bannerPumpJob: Job? = null
    private var followUpJob: Job? = null
    private var refreshLoopJob: Job? = null

    init {
        scope.launch {
            // combine emits once all four flows have a value and again on each change; language is
            // collected only to re-trigger work, since isBn reads language.value directly.
            combine(isLoggedIn, targets, wallet, language) { li, t, w, _ -> Triple(li, t, w) }
                .collect { (li, t, _) -> onDataChanged(li, t) }
        }
    }

    // Prefix match on the lowercased tag, so both "bn" and "BN-BD" count.
    private val isBn: Boolean
        get() = language.value.lowercase().startsWith("bn")

    /**
     * Called when the popup surface becomes visible (true) or hidden (false).
     * Hiding it cancels the pending startup, banner and refresh jobs.
     */
    fun setSurfaceReady(ready: Boolean) {
        // Repeating the same value is a no-op, so jobs are not restarted.
        if (surfaceReady == ready) return
        surfaceReady = ready
        if (ready) {
            // Load targets right away if a logged-in player has none yet.
            if (isLoggedIn.value && targets.value == null) refreshTargets()
            scheduleStartupModal()
            scheduleBannerPump(0L)
            startRefreshLoop()
        } else {
            // The follow-up job keeps running; if it fires while hidden, its event stays queued
            // because scheduleBannerPump returns early until the surface is ready again.
            startupJob?.cancel()
            bannerPumpJob?.cancel()
            refreshLoopJob?.cancel()
        }
    }

    /**
     * Called after the external game returns the player to the app; refreshes
     * the targets after a short delay.
     */
    fun onGameClosed() {
        scope.launch {
            delay(1_500L)
            refreshTargets()
        }
    }

    /** Marks the currently running missions as seen. */
    fun markMissionsSeen() {
        // Null targets or no running missions give an empty list, and then nothing is written.
        val keys = targets.value?.dailyTargets?.running.orEmpty()
            .map { EngagementPopupEngine.missionKey(it) }
        if (keys.isEmpty()) return
        store.addSeenMissionKeys(keys)
        recomputeInbox()
    }

    /** The player dismissed the modal; schedule a staggered follow-up banner. */
    fun dismissModal() {
        val shown = _modal.value ?: return
        _modal.value = null
        // Passing the dismissed kind keeps the follow-up from repeating the same popup.
        scheduleFollowUpBanner(shown.kind)
    }

    /** The player tapped the modal's primary action; close the modal. */
    fun onModalPrimary() {
        // Unlike dismissModal, this schedules no follow-up banner.
        _modal.value = null
    }

    /** The player dismissed a session banner. Keep the next one staggered. */
    fun dismissHeadsUp() {
        if (_headsUp.value == null) return
        _headsUp.value = null
        // Example: a banner shown at t=0 and dismissed at t=10 s waits until t=35 s; the pump then
        // finds the gap already elapsed and shows the next one immediately.
        scheduleBannerPump(BANNER_GAP_MS)
    }

    // ========== Change handling ==========

    private fun onDataChanged(loggedIn: Boolean, t: PlayerTargetsData?) {
        // Drop all in-flight UI state on any login-state transition so a guest
        // banner/modal cannot linger past login (or vice versa) and queued
        // guest events cannot pop after login.
        if (lastLoggedIn != null && lastLoggedIn != loggedIn) {
            previousSnapshot = null
            sessionModalShown = false
            bannerQueue.clear()
            queuedKeys.clear()
            _headsUp.value = null
            _modal.value = null
            if (loggedIn) scheduleStartupModal()
        }
        lastLoggedIn = loggedIn

        if (loggedIn && t != null) {
            val prev = previousSnapshot
            // The identity check skips emissions caused only by wallet or language changes that
            // reuse the same targets object.
            if (prev != null && prev !== t) {
                val fresh = EngagementPopupEngine.liveEvents(prev, t, store.seenMissionKeys(), isBn)
                for (e in fresh) enqueueBanner(e)
            }
            previousSnapshot = t
        }
        recomputeInbox()
        if (!sessionModalShown) scheduleStartupModal()
    }

    // Reads the flows' current values rather than the ones just collected, and takes the time from
    // clock() on every call.
    private fun input() = EngagementPopupEngine.Input(
        isLoggedIn = isLoggedIn.value,
        targets = targets.value,
        cashBalance = wallet.value?.cashBalance,
        seenMissionKeys = store.seenMissionKeys(),
        nowMillis = clock(),
        isBn = isBn,
    )

    private fun recomputeInbox() {
        _inbox.value = EngagementPopupEngine.candidates(input())
    }

    // ========== Startup modal ==========

    private fun scheduleStartupModal() {
        // The delay is chosen when the job starts, so a guest waits 6 s even if they log in during
        // the wait.
        if (!surfaceReady || sessionModalShown || _modal.value != null) return
        if (startupJob?.isActive == true) return
        startupJob = scope.launch {
            val delayMs = if (isLoggedIn.value) STARTUP_DELAY_MS else GUEST_DELAY_MS
            delay(delayMs)
            tryShowModal()
        }
    }

    private fun tryShowModal() {
        // These conditions are checked again because they may have changed during the startup
        // delay.
        if (!surfaceReady || sessionModalShown || _modal.value != null) return
        val now = clock()
        val today = EngagementPopupStore.dayKey(now)
        // Example: with 3 modals already recorded for today's key, nothing is shown until the day
        // key changes.
        if (store.modalsShownOn(today) >= MAX_MODALS_PER_DAY) return
        // A logged-in player with no loaded targets is just a loading window;
        // guests have null targets by design and must still be able to modal.
        if (isLoggedIn.value && targets.value == null) return

        // Takes the first modal-eligible entry in the engine's order; with no such entry the
        // session flag stays false and a later data change can retry.
        val candidate = EngagementPopupEngine.eligible(input(), store::lastShownAt)
            .firstOrNull { it.kind.modalEligible }
            ?: return

        sessionModalShown = true
        store.markShown(candidate.kind, now)
        store.incrementModalsShown(today)
        if (candidate.missionKeys.isNotEmpty()) store.addSeenMissionKeys(candidate.missionKeys)
        // Never stack a banner under the modal.
        _headsUp.value = null
        _modal.value = candidate
        haptic()
        sound(true)
        recomputeInbox()
    }

    // ========== Banner follow-up ==========

    private fun scheduleFollowUpBanner(exclude: EngagementKind) {
        // Only one follow-up is ever pending; a new dismissal restarts the 45 s wait.
        followUpJob?.cancel()
        followUpJob = scope.launch {
            delay(FOLLOW_UP_DELAY_MS)
            // Eligibility is computed when the delay ends, not at dismissal.
            val event = EngagementPopupEngine.eligible(input(), store::lastShownAt)
                .firstOrNull { it.kind != exclude }
            if (event != null) enqueueBanner(event)
        }
    }

    // ========== Banner queue / pump ==========

    private fun enqueueBanner(event: EngagementPopup) {
        // Both the queue and the banner currently on screen are checked for duplicates.
        if (event.key in queuedKeys) return
        if (_headsUp.value?.key == event.key) return
        queuedKeys.add(event.key)
        bannerQueue.addLast(event)
        scheduleBannerPump(0L)
    }

    private fun scheduleBannerPump(initialDelay: Long) {
        if (!surfaceReady) return
        // Replacing the job discards any pending wait, so the most recent schedule decides the
        // timing.
        bannerPumpJob?.cancel()
        bannerPumpJob = scope.launch {
            if (initialDelay > 0) delay(initialDelay)
            // Example: lastBannerAt=100,000 and now=110,000 give wait=15,000 ms before pumping.
            val wait = BANNER_GAP_MS - (clock() - lastBannerAt)
            if (lastBannerAt > 0L && wait > 0) delay(wait)
            pumpBanner()
        }
    }

    private fun pumpBanner() {
        // When blocked, the event stays queued and is tried again the next time scheduleBannerPump
        // runs.
        if (!surfaceReady || _modal.value != null || _headsUp.value != null) return
        // Once the cap is reached, queued events are dropped rather than kept.
        if (bannersThisSession >= MAX_BANNERS_PER_SESSION) {
            bannerQueue.clear()
            return
        }
        val event = bannerQueue.removeFirstOrNull() ?: return
        val now = clock()
        // The counter is never reset in this class, so the cap covers this coordinator's whole
        // lifetime.
        bannersThisSession++
        lastBannerAt = now
        store.markShown(event.kind, now)
        if (event.missionKeys.isNotEmpty()) store.addSeenMissionKeys(event.missionKeys)
        _headsUp.value = event
        haptic()
        sound(false)
        recomputeInbox()
    }

    // ========== Periodic refresh ==========

    private fun startRefreshLoop() {
        // Only one loop runs; setSurfaceReady(false) cancels it.
        if (refreshLoopJob?.isActive == true) return
        refreshLoopJob = scope.launch {
            while (isActive) {
                delay(REFRESH_INTERVAL_MS)
                // Refresh targets only while the surface is ready and the
                // player is logged in; the inbox is recomputed either way.
                if (surfaceReady && isLoggedIn.value) refreshTargets()
                // The inbox is rebuilt every cycle because candidates depend on the current time.
                recomputeInbox()
            }
        }
    }
}
