/*
 * Builds the app's screen state as StateFlows over one SessionManager, ApiClient,
 * WinBateRepository and RealtimeEventsService that it creates itself. During construction it wires
 * an EngagementCoordinator to this model's callbacks for reloading targets, haptics and sounds,
 * and exposes that coordinator's modal, heads-up and inbox flows. It then starts
 * hydrateFromLocalCache, which fills Home sections, config, vendors, sportsbook providers and
 * lobby games from the local catalog cache on the IO dispatcher. The CTA handler forwards
 * engagement actions to the coordinator and can also start a mission claim.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.ApiClient
import com.example.data.model.ActiveVendor
import com.example.data.model.AppConfig
import com.example.data.model.CasinoGame
import com.example.data.model.CasinoHomeData
import com.example.data.model.FundingRequest
import com.example.data.model.LedgerEntry
import com.example.data.model.PaymentChannel
import com.example.data.model.PlayerTargetsData
import com.example.data.model.SavedCard
import com.example.data.model.SecurityStatus
import com.example.data.model.SportsBet
import com.example.data.model.SportsbookEvent
import com.example.data.model.SportsbookProvider
import com.example.data.model.SupportMessage
import com.example.data.model.SupportTicket
import com.example.data.model.TurnoverStatus
import com.example.data.realtime.RealtimeEventsService
import com.example.data.repository.LocalCatalogCache
import com.example.data.repository.SessionManager
import com.example.data.repository.WinBateRepository
import com.example.ui.screens.system.OtaUpdateUiState
import com.example.util.EngagementPopup
import com.example.util.SoundFx
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Plays the cue on the sfx player that is assigned in init.
     */
    fun playSound(cue: SoundFx.Cue) = sfx.play(cue)

    /**
     * Property initializers run top to bottom, so this order is required: the repository needs
     * apiClient and sessionManager, and the realtime service needs the repository. Moving a line
     * above one it depends on would hand it an uninitialised reference.
     */
    val sessionManager = SessionManager(application)
    val apiClient = ApiClient()
    val repository = WinBateRepository(apiClient, sessionManager)
    val realtimeService: RealtimeEventsService =
        RealtimeEventsService(application, sessionManager, repository)
    val catalogCache = LocalCatalogCache(application)

    // Config states
    private val _appConfig = MutableStateFlow(AppConfig())
    val appConfig: StateFlow<AppConfig> = _appConfig

    /**
     * Starts true and is cleared by hydrateFromLocalCache as soon as a cached Home snapshot,
     * config, home data, vendor list or lobby list is found.
     */
    private val _isConfigLoading = MutableStateFlow(true)
    val isConfigLoading: StateFlow<Boolean> = _isConfigLoading
    val isRefreshing: StateFlow<Boolean> = MutableStateFlow(false)

    val configError: StateFlow<String> = MutableStateFlow("")
    val isUpdateRequired: StateFlow<Boolean> = MutableStateFlow(false)
    val isMaintenance: StateFlow<Boolean> = MutableStateFlow(false)
    val maintenanceMessage: StateFlow<String> = MutableStateFlow("")

    // Age gate
    val showAgeGate: StateFlow<Boolean> = MutableStateFlow(false)

    // Session state
    val user = sessionManager.user
    val wallet = sessionManager.wallet
    val hideBalance = sessionManager.hideBalance
    val language = sessionManager.language
    /**
     * The initial value comes from sessionManager.isLoggedIn() once, at construction.
     */
    val isLoggedIn: StateFlow<Boolean> = MutableStateFlow(sessionManager.isLoggedIn())

    val alreadyLoggedInState: StateFlow<AlreadyLoggedInState?> = MutableStateFlow<AlreadyLoggedInState?>(null)
    val toastEvent: SharedFlow<ToastMessage> = MutableSharedFlow<ToastMessage>()

    val activeGameUrl: StateFlow<String?> = MutableStateFlow<String?>(null)
    val launchingGameTitle: StateFlow<String?> = MutableStateFlow<String?>(null)

    // Casino data
    private val _casinoHomeData = MutableStateFlow(CasinoHomeData())
    val casinoHomeData: StateFlow<CasinoHomeData> = _casinoHomeData
    private val _fullLobbyGames = MutableStateFlow<List<CasinoGame>>(emptyList())
    /**
     * Read view of the full lobby list, which hydrateFromLocalCache fills from the cached lobby
     * games.
     */
    val allCatalogGames: StateFlow<List<CasinoGame>> = _fullLobbyGames
    val favoriteGameIds = sessionManager.favoriteGameIds

    val homeSearchRemoteResults: StateFlow<List<CasinoGame>> = MutableStateFlow<List<CasinoGame>>(emptyList())

    val casinoGames: StateFlow<List<CasinoGame>> = MutableStateFlow<List<CasinoGame>>(emptyList())

    private val _activeVendors = MutableStateFlow<List<ActiveVendor>>(emptyList())
    val activeVendors: StateFlow<List<ActiveVendor>> = _activeVendors

    private val _homeSections = MutableStateFlow(HomeSectionsUiState())
    val homeSections: StateFlow<HomeSectionsUiState> = _homeSections

    val selectedHomeVendor: StateFlow<String> = MutableStateFlow("all")
    val isHomeProviderLoading: StateFlow<Boolean> = MutableStateFlow(false)
    val homeProviderDirectGames: StateFlow<List<CasinoGame>> = MutableStateFlow<List<CasinoGame>>(emptyList())

    val selectedCategory: StateFlow<String> = MutableStateFlow("all")
    val selectedVendor: StateFlow<String> = MutableStateFlow("all")
    val searchQuery: StateFlow<String> = MutableStateFlow("")
    val isCasinoLoading: StateFlow<Boolean> = MutableStateFlow(false)
    private val _sportsbookProviders = MutableStateFlow<List<SportsbookProvider>>(emptyList())
    val sportsbookProviders: StateFlow<List<SportsbookProvider>> = _sportsbookProviders
    val isSportsbookProvidersLoading: StateFlow<Boolean> = MutableStateFlow(false)

    // Sportsbook
    val sportsEvents: StateFlow<List<SportsbookEvent>> = MutableStateFlow<List<SportsbookEvent>>(emptyList())
    val myBets: StateFlow<List<SportsBet>> = MutableStateFlow<List<SportsBet>>(emptyList())

    // Payments
    val paymentChannels: StateFlow<List<PaymentChannel>> = MutableStateFlow<List<PaymentChannel>>(emptyList())
    val fundingRequests: StateFlow<List<FundingRequest>> = MutableStateFlow<List<FundingRequest>>(emptyList())
    val turnoverStatus: StateFlow<TurnoverStatus?> = MutableStateFlow<TurnoverStatus?>(null)
    val ledgerEntries: StateFlow<List<LedgerEntry>> = MutableStateFlow<List<LedgerEntry>>(emptyList())
    val activeCheckoutUrl: StateFlow<String> = MutableStateFlow("")
    val savedCards: StateFlow<List<SavedCard>> = MutableStateFlow<List<SavedCard>>(emptyList())
    val isCardsLoading: StateFlow<Boolean> = MutableStateFlow(false)

    // Security & System
    val securityStatus: StateFlow<SecurityStatus?> = MutableStateFlow<SecurityStatus?>(null)
    val isSecurityLoading: StateFlow<Boolean> = MutableStateFlow(false)
    val isOffline: StateFlow<Boolean> = MutableStateFlow(false)
    /**
     * Reuses the state flow held by OtaUpdateService instead of holding its own.
     */
    val otaUpdateState: StateFlow<OtaUpdateUiState> = OtaUpdateService.state

    // Support ticket + chat
    val supportTicket: StateFlow<SupportTicket?> = MutableStateFlow<SupportTicket?>(null)
    val supportMessages: StateFlow<List<SupportMessage>> = MutableStateFlow<List<SupportMessage>>(emptyList())
    val isSupportLoading: StateFlow<Boolean> = MutableStateFlow(false)
    val isSupportSending: StateFlow<Boolean> = MutableStateFlow(false)
    val supportError: StateFlow<String> = MutableStateFlow("")
    val supportUnreadCount: StateFlow<Int> = MutableStateFlow(0)
    val supportSelectedCategory: StateFlow<String> = MutableStateFlow("")

    // Mission quests (Targets)
    val playerTargets: StateFlow<PlayerTargetsData?> = MutableStateFlow<PlayerTargetsData?>(null)
    val isPlayerTargetsLoading: StateFlow<Boolean> = MutableStateFlow(false)
    val playerTargetsError: StateFlow<String> = MutableStateFlow("")
    val claimingTargetId: StateFlow<String> = MutableStateFlow("")
    val targetsQuickFilter: StateFlow<String> = MutableStateFlow("all")
    val claimPopupState: StateFlow<MissionClaimPopupState?> = MutableStateFlow<MissionClaimPopupState?>(null)

    /**
     * Has no initializer and is assigned in init, so nothing can play a sound before that point.
     */
    private val sfx: SoundFx

    // Engagement popups
    private val engagement: EngagementCoordinator
    /**
     * These three vals are assigned in init to the coordinator's own flows, so they emit whatever
     * the coordinator publishes.
     */
    val engagementModal: StateFlow<EngagementPopup?>
    val engagementHeadsUp: StateFlow<EngagementPopup?>
    val engagementInbox: StateFlow<List<EngagementPopup>>

    /**
     * Runs after every property initializer above it. The engagement flows are assigned before
     * hydration starts.
     */
    init {
        sfx = SoundFx(application)
        // Passing viewModelScope ties the coordinator's coroutines to this view model's lifetime.
        // onPlaySound maps a modal popup to the POPUP cue and any other popup to NOTIFY.
        engagement = EngagementCoordinator(
            repository = repository,
            scope = viewModelScope,
            onReloadTargets = { loadPlayerTargets(force = true) },
            onTriggerHaptic = { triggerLightHaptic() },
            onPlaySound = { isModal -> sfx.play(if (isModal) SoundFx.Cue.POPUP else SoundFx.Cue.NOTIFY) }
        )
        engagementModal = engagement.modal
        engagementHeadsUp = engagement.headsUp
        engagementInbox = engagement.inbox
        // Called last in init so that the coordinator and sound player already exist when the
        // cached data arrives.
        hydrateFromLocalCache()
    }

    /**
     * Forwards the flag to the coordinator, which decides when popups may be shown.
     */
    fun setEngagementSurfaceReady(ready: Boolean) {
        engagement.setSurfaceReady(ready)
    }

    fun dismissEngagementModal() {
        engagement.dismissModal()
    }

    fun dismissEngagementHeadsUp() {
        engagement.dismissHeadsUp()
    }

    fun markMissionsSeen() {
        engagement.markMissionsSeen()
    }

    /**
     * Keys are compared separately, so a popup that is both the current modal and the current
     * heads-up triggers both handlers. A popup whose claimTargetId is "t1" and whose
     * claimTargetType is null ends in claimMissionTarget("t1", "MISSION") when the player is
     * logged in. A blank id, or no login, skips the claim.
     */
    fun onEngagementCta(popup: EngagementPopup) {
        if (engagementModal.value?.key == popup.key) {
            engagement.onModalPrimary()
        }
        if (engagementHeadsUp.value?.key == popup.key) {
            engagement.dismissHeadsUp()
        }
        // A popup that carries a claim target also claims it for a logged-in player.
        val targetId = popup.claimTargetId
        if (!targetId.isNullOrBlank() && sessionManager.isLoggedIn()) {
            claimMissionTarget(targetId, popup.claimTargetType ?: "MISSION")
        }
    }

    /** Key of the Home snapshot last saved to the local cache. */
    @Volatile private var lastSavedSnapshotKey: Int = 0

    /**
     * Launches one IO coroutine that reads the cache in sequence. It runs the fast Home snapshot
     * first, then config, home data, vendors and sportsbook providers, and the full lobby list
     * last.
     */
    private fun hydrateFromLocalCache() {
        viewModelScope.launch(Dispatchers.IO) {
            // Fast paint from the saved Home snapshot.
            val instant = catalogCache.loadHomeSnapshot()
            // The snapshot is applied only when it has games and the current Home sections have
            // none, so it never replaces sections that are already filled.
            if (instant != null && instant.hasGames() && !_homeSections.value.hasAnyGames()) {
                val fastState = HomeSectionsUiState(
                    instant.providers.ifEmpty { _homeSections.value.orderedProviders },
                    instant.hot,
                    instant.slots,
                    instant.crash,
                    instant.live,
                    instant.fishing,
                    instant.cards
                )
                _homeSections.value = fastState
                // Records the key of the state now shown, so the snapshot just loaded is known as
                // the last one saved.
                lastSavedSnapshotKey = snapshotKey(fastState)
                _isConfigLoading.value = false
                prefetchTopHomeImages(fastState)
            }

            val cachedConfig = catalogCache.loadAppConfig()
            val cachedHome = catalogCache.loadCasinoHome()
            val cachedVendors = catalogCache.loadActiveVendors()
            val cachedSportsbook = catalogCache.loadSportsbookProviders()
            // Cached sportsbook providers are published, and their logos prefetched, only when the
            // list is non-empty.
            if (cachedSportsbook.isNotEmpty()) {
                _sportsbookProviders.value = cachedSportsbook
                prefetchSportsbookProviderLogos(cachedSportsbook)
            }

            if (cachedConfig != null) {
                _appConfig.value = cachedConfig
                // A config without providers or without activeVendors yields an empty list and
                // skips the merge.
                val cfgVendors = cachedConfig.providers?.activeVendors ?: emptyList()
                if (cfgVendors.isNotEmpty()) {
                    // Each source goes into its own pool through a different named argument.
                    // rebuild = false leaves the rebuild to the single rebuildHomeSections call
                    // further down.
                    mergeVendorPools(mainList = cfgVendors, rebuild = false)
                }
            }
            if (cachedVendors.isNotEmpty()) {
                mergeVendorPools(homeVendors = cachedVendors, rebuild = false)
            }
            if (cachedHome != null) {
                _casinoHomeData.value = cachedHome
                if (cachedHome.vendors.isNotEmpty()) {
                    // Home vendors are converted to ActiveVendor from their code, name, game count
                    // and logo so they can merge with the other pools.
                    val homeVendors = cachedHome.vendors.map { ActiveVendor(it.code, it.name, it.gameCount, it.logoUrl) }
                    mergeVendorPools(homeMockVendors = homeVendors, rebuild = false)
                }
            }
            // Loading ends when any one of config, home data or vendors was cached. Sections are
            // rebuilt, games filtered and vendor logos prefetched only when home data exists.
            if (cachedConfig != null || cachedHome != null || cachedVendors.isNotEmpty()) {
                _isConfigLoading.value = false
                if (cachedHome != null) {
                    rebuildHomeSections(prefetchTopVisible = true)
                    filterGames(prefetchFiltered = false)
                    prefetchVendorLogos(_activeVendors.value)
                }
            }

            // Lobby games load last, after the Home snapshot.
            val cachedLobby = catalogCache.loadLobbyGames()
            if (cachedLobby.isNotEmpty()) {
                _fullLobbyGames.value = cachedLobby
                _isConfigLoading.value = false
                // Top images are prefetched here only when there was no cached home data. If home
                // data was found, the earlier rebuild already prefetched them. With cachedHome
                // present this call passes false; with it absent it passes true.
                rebuildHomeSections(prefetchTopVisible = cachedHome == null)
                filterGames(prefetchFiltered = false)
            }
        }
    }

}
