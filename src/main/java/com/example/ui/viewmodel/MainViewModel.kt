/*
 * Holds the app-wide UI state for an Android app in one AndroidViewModel that builds its own data
 * stack: a SessionManager, an ApiClient over it, a repository over both, a realtime events service
 * sharing the session and the client's Moshi, and a local catalog cache. Each piece of
 * screen state is a private MutableStateFlow exposed read-only through asStateFlow, so only this
 * class can write it. Session data such as user, wallet, language, login and favorites is
 * re-exposed straight from SessionManager rather than copied. Job fields, atomic sequence
 * counters, ConcurrentHashMap caches and a lock-guarded set of vendor pools back the background
 * loading for casino, sportsbook, payments, support and player targets.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import coil.Coil
import coil.request.CachePolicy
import coil.request.Disposable
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Size
import com.example.data.api.ApiClient
import com.example.data.api.ApiException
import com.example.data.model.ActiveVendor
import com.example.data.model.AppConfig
import com.example.data.model.CasinoGame
import com.example.data.model.CasinoHomeData
import com.example.data.model.CreateDepositRequest
import com.example.data.model.CreateWithdrawalRequest
import com.example.data.model.FundingRequest
import com.example.data.model.GatewayDepositResponse
import com.example.data.model.GatewayPayoutResponse
import com.example.data.model.LedgerEntry
import com.example.data.model.LoginRequest
import com.example.data.model.PaymentChannel
import com.example.data.model.Player
import com.example.data.model.PlayerTargetsData
import com.example.data.model.QuickBetResult
import com.example.data.model.RegisterRequest
import com.example.data.model.SavedCard
import com.example.data.model.SecurityActionResponse
import com.example.data.model.SecurityStatus
import com.example.data.model.SportsBet
import com.example.data.model.SportsbookEvent
import com.example.data.model.SportsbookProvider
import com.example.data.model.SupportMessage
import com.example.data.model.SupportTicket
import com.example.data.model.TurnoverStatus
import com.example.data.model.Wallet
import com.example.data.realtime.RealtimeEventsService
import com.example.data.repository.EngagementPopupStore
import com.example.data.repository.HomeSnapshot
import com.example.data.repository.LocalCatalogCache
import com.example.data.repository.SessionManager
import com.example.data.repository.WinBateRepository
import com.example.ui.components.syncWebViewSessionCookies
import com.example.ui.screens.system.OtaDownloadStage
import com.example.ui.screens.system.OtaUpdateUiState
import com.example.util.AppUpdaterManager
import com.example.util.EngagementPopup
import com.example.util.GameLaunchUtils
import com.example.util.HomeCatalogUtils
import com.example.util.ProviderUtils
import com.example.util.RewardsTargetsParser
import com.example.util.SoundFx
import com.example.util.SupportCatalog
import com.example.util.ValidationUtils
import com.example.util.VersionComparator
import com.example.util.VersionUpdateEvaluator
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Extends AndroidViewModel so the Application is available to the session manager, the catalog
 * cache and the sound effects, each created once per ViewModel instance.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Kotlin initializes properties in declaration order, so this must stay first. ApiClient, the
     * repository, the realtime service and the engagement coordinator all read sessionManager
     * while they are being constructed.
     */
    val sessionManager: SessionManager = SessionManager(application)
    private val apiClient = ApiClient(sessionManager)
    /**
     * Property initializers run top to bottom, so the repository must stay below apiClient and
     * sessionManager; moving one above its dependency would pass it an uninitialized null field.
     */
    internal val repository = WinBateRepository(sessionManager, apiClient)
    /**
     * Reuses apiClient's Moshi instance, so realtime payloads are parsed with the same adapters as
     * REST responses.
     */
    private val realtimeService = RealtimeEventsService(sessionManager, apiClient.moshi)

    /**
     * Shares the same Moshi instance, so cached catalog data is read and written with the same
     * adapters.
     */
    internal val catalogCache = LocalCatalogCache(application, apiClient.moshi)

    /**
     * Null until a configuration has been loaded.
     */
    private val _appConfig = MutableStateFlow<AppConfig?>(null)
    val appConfig: StateFlow<AppConfig?> = _appConfig.asStateFlow()

    // Initialization guards
    private val _isConfigLoading = MutableStateFlow(true)
    /**
     * Starts true so the UI shows a loading state before the first config request finishes.
     */
    val isConfigLoading: StateFlow<Boolean> = _isConfigLoading.asStateFlow()
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()
    /**
     * Null means no config error is currently shown.
     */
    private val _configError = MutableStateFlow<String?>(null)
    val configError: StateFlow<String?> = _configError.asStateFlow()
    /**
     * Both flags start false, so the app is treated as usable until config says otherwise.
     */
    private val _isUpdateRequired = MutableStateFlow(false)
    val isUpdateRequired: StateFlow<Boolean> = _isUpdateRequired.asStateFlow()
    private val _isMaintenance = MutableStateFlow(false)
    val isMaintenance: StateFlow<Boolean> = _isMaintenance.asStateFlow()
    /**
     * Empty until a maintenance message is set. Screens should check isMaintenance rather than
     * whether this string is empty.
     */
    private val _maintenanceMessage = MutableStateFlow("")
    val maintenanceMessage: StateFlow<String> = _maintenanceMessage.asStateFlow()
    /**
     * Starts false; the age gate appears only after something sets this to true.
     */
    private val _showAgeGate = MutableStateFlow(false)
    val showAgeGate: StateFlow<Boolean> = _showAgeGate.asStateFlow()
    private var balancePollingJob: Job? = null
    private var supportPollingJob: Job? = null
    private var updateCheckJob: Job? = null
    private var updateDownloadJob: Job? = null
    private var lastUpdateCheckMs: Long = 0L
    private var pendingInstallApkFile: File? = null
    /**
     * Kept as a field rather than a local so the registered callback instance stays reachable from
     * other methods.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * These are SessionManager's own flows, so the ViewModel never holds a second copy and every
     * change made through SessionManager shows up here.
     */
    val user: StateFlow<Player?> = sessionManager.userState
    val wallet: StateFlow<Wallet?> = sessionManager.walletState
    val hideBalance: StateFlow<Boolean> = sessionManager.hideBalanceState
    val language: StateFlow<String> = sessionManager.languageState
    val isLoggedIn: StateFlow<Boolean> = sessionManager.isLoggedInState

    /**
     * Starts from the default AlreadyLoggedInState instance, so collectors always get a non-null
     * value.
     */
    private val _alreadyLoggedInState = MutableStateFlow(AlreadyLoggedInState())
    val alreadyLoggedInState: StateFlow<AlreadyLoggedInState> = _alreadyLoggedInState.asStateFlow()
    /**
     * The single extra buffer slot lets emit return without suspending while one toast waits for a
     * slow collector.
     */
    private val _toastEvent = MutableSharedFlow<ToastMessage>(extraBufferCapacity = 1)
    val toastEvent: SharedFlow<ToastMessage> = _toastEvent.asSharedFlow()
    /**
     * Null means no game is open.
     */
    private val _activeGameUrl = MutableStateFlow<String?>(null)
    val activeGameUrl: StateFlow<String?> = _activeGameUrl.asStateFlow()
    private val _launchingGameTitle = MutableStateFlow<String?>(null)
    val launchingGameTitle: StateFlow<String?> = _launchingGameTitle.asStateFlow()

    // Casino data
    // Hash of the last home snapshot written to the catalog cache; skips identical writes
    @Volatile
    private var lastSavedSnapshotKey: Int = 0
    /**
     * Holds the filter run in progress so the next filterGames call can cancel it before starting
     * its own.
     */
    private var filterJob: Job? = null
    /**
     * incrementAndGet on an AtomicLong gives every filter request a distinct number even when requests
     * start on different threads, so a result can be compared with the latest number issued.
     */
    private val casinoFilterSeq = AtomicLong(0L)
    private var homeSearchJob: Job? = null
    private var homeSectionsJob: Job? = null

    // Sequence counter for home sections requests.
    private val homeSectionsSeq = AtomicLong(0L)

    /**
     * Null until home data has been loaded.
     */
    private val _casinoHomeData = MutableStateFlow<CasinoHomeData?>(null)
    val casinoHomeData: StateFlow<CasinoHomeData?> = _casinoHomeData.asStateFlow()
    /**
     * Has no public view, so only this class reads the full lobby list.
     */
    private val _fullLobbyGames = MutableStateFlow<List<CasinoGame>>(emptyList())
    /**
     * Backs allCatalogGames and is kept apart from the search and per-category lists below, so
     * filtering one list does not overwrite another.
     */
    private val _allCatalogGames = MutableStateFlow<List<CasinoGame>>(emptyList())
    val allCatalogGames: StateFlow<List<CasinoGame>> = _allCatalogGames.asStateFlow()
    val favoriteGameIds: StateFlow<Set<String>> = sessionManager.favoriteGameIds
    // Remote-search results for the search page, kept separate from allCatalogGames.
    private val _homeSearchRemoteResults = MutableStateFlow<List<CasinoGame>>(emptyList())
    val homeSearchRemoteResults: StateFlow<List<CasinoGame>> = _homeSearchRemoteResults.asStateFlow()
    // Games for the current category/vendor.
    private val _casinoGames = MutableStateFlow<List<CasinoGame>>(emptyList())
    val casinoGames: StateFlow<List<CasinoGame>> = _casinoGames.asStateFlow()
    /**
     * Must stay declared above _activeVendors, which uses it as its starting value; declared below,
     * _activeVendors would start out null.
     */
    // Built-in vendor list for the chips row, used until other vendor data arrives.
    private val defaultVendors = listOf(
        ActiveVendor(code = "Jili",         name = "JILI",         gameCount = 265),
        ActiveVendor(code = "PG Soft",      name = "PG Soft",      gameCount = 150),
        ActiveVendor(code = "FastSpin",     name = "FastSpin",     gameCount = 120),
        ActiveVendor(code = "YellowBat",    name = "Yellow Bat",   gameCount = 95),
        ActiveVendor(code = "BGaming",      name = "BGaming",      gameCount = 265),
        ActiveVendor(code = "Spribe",       name = "Spribe",       gameCount = 25),
        ActiveVendor(code = "OnlyPlay",     name = "OnlyPlay",     gameCount = 162),
        ActiveVendor(code = "Spadegaming",  name = "Spadegaming",  gameCount = 116),
        ActiveVendor(code = "Barbara Bang", name = "Barbara Bang", gameCount = 104),
        ActiveVendor(code = "Avatar UX",    name = "Avatar UX",    gameCount = 75),
        ActiveVendor(code = "Winfinity",    name = "Winfinity",    gameCount = 38)
    )
    // Home page slider data: provider rail plus sectioned game rows.
    private val _homeSections = MutableStateFlow(
        HomeSectionsUiState(orderedProviders = HomeCatalogUtils.buildOrderedProviders(defaultVendors))
    )
    /**
     * The initial state already holds a provider rail built from defaultVendors through
     * HomeCatalogUtils.buildOrderedProviders. The home slider therefore never starts with an empty
     * provider list.
     */
    val homeSections: StateFlow<HomeSectionsUiState> = _homeSections.asStateFlow()

    // Provider filter for the home catalog — selected from UI
    /**
     * The value "ALL" in any letter case, or a blank string, means no provider filter; any other
     * value limits the sections to games matching that vendor.
     */
    internal val _selectedHomeVendor = MutableStateFlow("ALL")
    /**
     * A read-only view of the internal mutable flow above. Code in the same module may write the
     * mutable one directly.
     */
    val selectedHomeVendor: StateFlow<String> = _selectedHomeVendor.asStateFlow()
    private val _isHomeProviderLoading = MutableStateFlow(false)
    val isHomeProviderLoading: StateFlow<Boolean> = _isHomeProviderLoading.asStateFlow()
    /**
     * Internal and mutable, so code outside this class in the module can set the direct provider
     * games. Screens see only the read-only view on the next line.
     */
    internal val _homeProviderDirectGames = MutableStateFlow<List<CasinoGame>>(emptyList())
    val homeProviderDirectGames: StateFlow<List<CasinoGame>> = _homeProviderDirectGames.asStateFlow()
    /**
     * Null until a provider's home data has been set.
     */
    private val _activeProviderHomeData = MutableStateFlow<CasinoHomeData?>(null)
    /** Server catalog for the current selection; null when the selection stays local. */
    private val _activeRemoteCasinoGames = MutableStateFlow<List<CasinoGame>?>(null)
    /**
     * ConcurrentHashMap allows reads and writes from coroutines on different threads without extra
     * locking, and it rejects null keys and values, so a null from get always means the key is absent.
     */
    // Provider-home cache: { "ALL" -> CasinoHomeData, "Spadegaming" -> CasinoHomeData, ... }
    private val providerHomeCache = ConcurrentHashMap<String, CasinoHomeData>()
    // Per-vendor game cache for dynamic provider pages
    private val providerCatalogCache = ConcurrentHashMap<String, List<CasinoGame>>()
    /**
     * Keys take the form "category|vendor", both lowercased, so category "Slots" with vendor
     * "JILI" is stored under "slots|jili".
     */
    private val casinoCatalogQueryCache = ConcurrentHashMap<String, List<CasinoGame>>()
    /**
     * The hot-pick fetch adds to this map, and collectUnifiedCatalog reads it, from coroutines on
     * different dispatchers, so it has to be a concurrent map.
     */
    private val dynamicCatalogGames = ConcurrentHashMap<String, CasinoGame>()
    /**
     * With the defaults "hot" and "ALL", refreshOnPull skips the server catalog sync; changing
     * either one makes refresh re-query the catalog.
     */
    private val _selectedCategory = MutableStateFlow("hot")
    val selectedCategory: StateFlow<String> = _selectedCategory.asStateFlow()
    // Active vendor filter for the full lobby. "ALL" = no filter.
    private val _selectedVendor = MutableStateFlow("ALL")
    val selectedVendor: StateFlow<String> = _selectedVendor.asStateFlow()
    // Free-text search query. Empty string = no filter.
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()
    private val _isCasinoLoading = MutableStateFlow(false)
    val isCasinoLoading: StateFlow<Boolean> = _isCasinoLoading.asStateFlow()
    /**
     * Seeded with defaultVendors, so the chips row has entries before any vendor data arrives.
     */
    private val _activeVendors = MutableStateFlow(defaultVendors)
    val activeVendors: StateFlow<List<ActiveVendor>> = _activeVendors.asStateFlow()

    // Sportsbook data
    private val _sportsbookProviders = MutableStateFlow<List<SportsbookProvider>>(emptyList())
    val sportsbookProviders: StateFlow<List<SportsbookProvider>> = _sportsbookProviders.asStateFlow()
    /**
     * Only written here: set before a provider fetch and cleared in the finally block.
     */
    private val _isSportsbookProvidersLoading = MutableStateFlow(false)
    val isSportsbookProvidersLoading: StateFlow<Boolean> = _isSportsbookProvidersLoading.asStateFlow()
    private val _sportsEvents = MutableStateFlow<List<SportsbookEvent>>(emptyList())
    val sportsEvents: StateFlow<List<SportsbookEvent>> = _sportsEvents.asStateFlow()

    /**
     * Holds only the latest selection's load; each new selection cancels it.
     */
    private var homeProviderJob: Job? = null
    /**
     * setCasinoCategory checks this job to skip a repeat request while it is still active. It is
     * cancelled whenever a selection is served from the cache or needs no fetch.
     */
    private var casinoCatalogFetchJob: Job? = null

    /**
     * Replaced together with the event list from a single sportsbook data response.
     */
    private val _myBets = MutableStateFlow<List<SportsBet>>(emptyList<SportsBet>())
    val myBets: StateFlow<List<SportsBet>> = _myBets.asStateFlow()

    // Guards the vendor pools below.
    private val vendorLock = Any()
    /**
     * Plain vars with no volatile marker, so every read and write should happen inside
     * synchronized(vendorLock) to be seen correctly across threads.
     */
    private var configVendorPool: List<ActiveVendor> = emptyList()
    private var apiVendorPool: List<ActiveVendor> = emptyList()
    private var homeVendorPool: List<ActiveVendor> = emptyList()

    // Payment History
    private val _paymentChannels = MutableStateFlow<List<PaymentChannel>>(emptyList())
    val paymentChannels: StateFlow<List<PaymentChannel>> = _paymentChannels.asStateFlow()
    private val _fundingRequests = MutableStateFlow<List<FundingRequest>>(emptyList())
    val fundingRequests: StateFlow<List<FundingRequest>> = _fundingRequests.asStateFlow()

    /**
     * Null until a turnover status has been fetched.
     */
    private val _turnoverStatus = MutableStateFlow<TurnoverStatus?>(null)
    val turnoverStatus: StateFlow<TurnoverStatus?> = _turnoverStatus.asStateFlow()

    private val _ledgerEntries = MutableStateFlow<List<LedgerEntry>>(emptyList<LedgerEntry>())
    val ledgerEntries: StateFlow<List<LedgerEntry>> = _ledgerEntries.asStateFlow()

    // Gateway checkout state
    private val _activeCheckoutUrl = MutableStateFlow<String?>(null)
    /**
     * Null means no checkout page is open.
     */
    val activeCheckoutUrl: StateFlow<String?> = _activeCheckoutUrl.asStateFlow()
    // Saved card management
    private val _savedCards = MutableStateFlow<List<SavedCard>>(emptyList())
    val savedCards: StateFlow<List<SavedCard>> = _savedCards.asStateFlow()
    private val _isCardsLoading = MutableStateFlow(false)
    val isCardsLoading: StateFlow<Boolean> = _isCardsLoading.asStateFlow()

    // Security & Connection status
    private val _securityStatus = MutableStateFlow<SecurityStatus?>(null)
    /**
     * Null until a security status has been fetched.
     */
    val securityStatus: StateFlow<SecurityStatus?> = _securityStatus.asStateFlow()
    private val _isSecurityLoading = MutableStateFlow(false)
    val isSecurityLoading: StateFlow<Boolean> = _isSecurityLoading.asStateFlow()
    private val _isOffline = MutableStateFlow(false)
    val isOffline: StateFlow<Boolean> = _isOffline.asStateFlow()
    /**
     * Starts from OtaUpdateUiState's default constructor values.
     */
    private val _otaUpdateState = MutableStateFlow(OtaUpdateUiState())
    val otaUpdateState: StateFlow<OtaUpdateUiState> = _otaUpdateState.asStateFlow()
    /**
     * A plain var rather than a flow, so changing it notifies no observer and it is not
     * volatile. Polling needs it true; setAppForeground is the only writer.
     */
    private var isAppForeground = false

    // Support chat
    private val _supportTicket = MutableStateFlow<SupportTicket?>(null)
    val supportTicket: StateFlow<SupportTicket?> = _supportTicket.asStateFlow()
    private val _supportMessages = MutableStateFlow<List<SupportMessage>>(emptyList())
    val supportMessages: StateFlow<List<SupportMessage>> = _supportMessages.asStateFlow()
    private val _isSupportLoading = MutableStateFlow(false)
    val isSupportLoading: StateFlow<Boolean> = _isSupportLoading.asStateFlow()
    private val _isSupportSending = MutableStateFlow(false)
    val isSupportSending: StateFlow<Boolean> = _isSupportSending.asStateFlow()
    private val _supportError = MutableStateFlow<String?>(null)
    val supportError: StateFlow<String?> = _supportError.asStateFlow()
    /**
     * Starts at zero unread messages.
     */
    private val _supportUnreadCount = MutableStateFlow(0)
    val supportUnreadCount: StateFlow<Int> = _supportUnreadCount.asStateFlow()
    /**
     * Plain var like isAppForeground: writes notify no observer. It chooses whether a resume
     * starts continuous support polling or makes one silent support refresh.
     */
    private var isSupportScreenOpen = false

    /**
     * The support form's category defaults to SupportCatalog.DefaultCategoryId.
     */
    private val _supportSelectedCategory = MutableStateFlow(SupportCatalog.DefaultCategoryId)
    val supportSelectedCategory: StateFlow<String> = _supportSelectedCategory.asStateFlow()

    /**
     * Holds the in-flight targets load so that a newer request can cancel it.
     */
    private var playerTargetsJob: Job? = null
    private val _playerTargets = MutableStateFlow<PlayerTargetsData?>(null)
    val playerTargets: StateFlow<PlayerTargetsData?> = _playerTargets.asStateFlow()
    private val _isPlayerTargetsLoading = MutableStateFlow(false)
    val isPlayerTargetsLoading: StateFlow<Boolean> = _isPlayerTargetsLoading.asStateFlow()
    private val _playerTargetsError = MutableStateFlow<String?>(null)
    val playerTargetsError: StateFlow<String?> = _playerTargetsError.asStateFlow()
    /** Mission ID currently being claimed (null = idle). */
    private val _claimingTargetId = MutableStateFlow<String?>(null)
    val claimingTargetId: StateFlow<String?> = _claimingTargetId.asStateFlow()
    /**
     * The targets quick filter defaults to "all".
     */
    private val _targetsQuickFilter = MutableStateFlow("all")
    val targetsQuickFilter: StateFlow<String> = _targetsQuickFilter.asStateFlow()
    /** UI state for the mission‑claim celebration popup. Null = hidden. */
    private val _claimPopupState = MutableStateFlow<MissionClaimPopupState?>(null)
    val claimPopupState: StateFlow<MissionClaimPopupState?> = _claimPopupState.asStateFlow()
    /**
     * Internal and built from the Application, so other code in the module can play sounds through
     * this one SoundFx instance.
     */
    internal val sfx = SoundFx(application)

    /**
     * The coordinator runs in viewModelScope, so its work stops when this ViewModel is cleared. It
     * gets the mutable _playerTargets itself, which means it sees every update made here. Its
     * callbacks reload the targets silently, give a light haptic and play a sound: a modal popup
     * maps to the POPUP cue and any other popup to NOTIFY.
     */
    private val engagement = EngagementCoordinator(
        scope = viewModelScope,
        store = EngagementPopupStore(application),
        isLoggedIn = sessionManager.isLoggedInState,
        targets = _playerTargets,
        wallet = sessionManager.walletState,
        language = sessionManager.languageState,
        refreshTargets = { loadPlayerTargets(silent = true) },
        haptic = { triggerLightHaptic() },
        sound = { isModal -> sfx.play(if (isModal) SoundFx.Cue.POPUP else SoundFx.Cue.NOTIFY) }
    )
    /**
     * The three flows below are the coordinator's own, re-exposed without copying.
     */
    val engagementModal: StateFlow<EngagementPopup?> = engagement.modal
    val engagementHeadsUp: StateFlow<EngagementPopup?> = engagement.headsUp
    val engagementInbox: StateFlow<List<EngagementPopup>> = engagement.inbox

    /**
     * A plain mutable list, not thread-safe, holding Coil Disposable handles; calling dispose on a
     * handle cancels that image request. Every access synchronizes on the list itself.
     */
    private val activePrefetchDisposables = mutableListOf<Disposable>()
    /**
     * An AtomicBoolean whose compareAndSet(false, true) lets exactly one caller claim a one-time
     * start, even when several threads try at once.
     */
    private val featuredHotFetchStarted = AtomicBoolean(false)

    /**
     * Runs after every property initializer above it, so hydration and the collectors never see a
     * field before its initializer.
     */
    init {
        // Runs first in init, before any collector or bootstrap work is started.
        registerConnectivityObserver()

        // Mirror the saved session cookie into the WebView cookie store.
        if (sessionManager.isLoggedIn()) {
            // Reached only for a logged-in session. The stored session cookie is copied into the
            // WebView cookie store, so embedded web pages send the same session as API calls.
            val cookies = sessionManager.getSessionCookie()
            syncWebViewSessionCookies(cookies)
        }

        // Log out when the session expires
        viewModelScope.launch {
            // This collect never completes on its own and runs until viewModelScope is cancelled.
            // Every expiry signal shows its message as an error toast, logs a warning and calls
            // logout(), so repeated signals each trigger a logout.
            val expiredToast = AuthExpiredCollector(this@MainViewModel)
            apiClient.authExpiredFlow.collect {
                expiredToast.emit(it)
                android.util.Log.w("Security", "Auth expired, logging out user")
                logout()
            }
        }

        // Real-time account events from the backend — see RealtimeEventsService.
        // Each event gives haptic, sound and toast feedback and refreshes the user data.
        viewModelScope.launch {
            // This collector runs alongside the auth collector above in its own coroutine.
            realtimeService.events.collect(AccountEventCollector(this@MainViewModel))
        }

        // Hydrate from the local cache; MainActivity then calls bootstrap.
        hydrateFromLocalCache()
    }

    /*
     * Builds the app's screen state as StateFlows over one SessionManager, ApiClient,
     * WinBateRepository and RealtimeEventsService that it creates itself. During construction it wires
     * an EngagementCoordinator to this model's callbacks for reloading targets, haptics and sounds,
     * and exposes that coordinator's modal, heads-up and inbox flows. It then starts
     * hydrateFromLocalCache, which fills Home sections, config, vendors, sportsbook providers and
     * lobby games from the local catalog cache on the IO dispatcher. The CTA handler forwards
     * engagement actions to the coordinator and can also start a mission claim.
     */

    /**
     * Plays the cue on the one sfx player.
     */
    fun playSound(cue: SoundFx.Cue) = sfx.play(cue)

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

    /**
     * Launches one IO coroutine that reads the cache in sequence. It runs the fast Home snapshot
     * first, then config, home data, vendors and sportsbook providers, and the full lobby list
     * last.
     */
    private fun hydrateFromLocalCache() {
        viewModelScope.launch(Dispatchers.IO) {
            // Fast paint from the saved Home snapshot.
            val savedSnapshot = catalogCache.loadHomeSnapshot()
            // The snapshot is applied only when it has games and the current Home sections have
            // none, so it never replaces sections that are already filled.
            if (savedSnapshot != null && savedSnapshot.hasGames() && !_homeSections.value.hasAnyGames()) {
                val fastState = HomeSectionsUiState(
                    savedSnapshot.providers.ifEmpty { _homeSections.value.orderedProviders },
                    savedSnapshot.hot,
                    savedSnapshot.slots,
                    savedSnapshot.crash,
                    savedSnapshot.live,
                    savedSnapshot.fishing,
                    savedSnapshot.cards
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
                    // persist = false keeps what came from the cache from being written back;
                    // the single rebuildHomeSections call further down does the rebuild.
                    mergeVendorPools(configVendors = cfgVendors, persist = false)
                }
            }
            if (cachedVendors.isNotEmpty()) {
                mergeVendorPools(apiVendors = cachedVendors, persist = false)
            }
            if (cachedHome != null) {
                _casinoHomeData.value = cachedHome
                if (cachedHome.vendors.isNotEmpty()) {
                    // Home vendors are converted to ActiveVendor from their code, name, game count
                    // and logo so they can merge with the other pools.
                    val homeVendors = cachedHome.vendors.map { ActiveVendor(it.code, it.name, it.gameCount, it.logoUrl) }
                    mergeVendorPools(homeVendors = homeVendors, persist = false)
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

    /*
     * Holds the casino lobby's screen state as state flows and fills them from the repository.
     * bootstrap starts the lobby feed, starts the logged-in and other startup work in child
     * coroutines, and then fetches the app config. That config feeds the vendor pools, the home
     * sections and the maintenance flags; a failed fetch keeps the config already held, else shows
     * the error with a retry.
     * refreshOnPull clears the three in-memory caches and repeats those loads. onCleared stops the
     * realtime stream and releases the sound player and the connectivity callback.
     */

    private fun registerConnectivityObserver() {
        try {
            val cm = getApplication<Application>().getSystemService(
                android.content.Context.CONNECTIVITY_SERVICE
            ) as? android.net.ConnectivityManager ?: return
            val activeNet = cm.activeNetwork
            val caps = activeNet?.let { cm.getNetworkCapabilities(it) }
            // Counts as offline when there is no active network or its capabilities lack INTERNET,
            // e.g. a connected network without internet capability still reads as offline.
            _isOffline.value = caps == null ||
                    !caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val cb = object : android.net.ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) {
                    // Any network becoming available marks the app online, without checking its
                    // capabilities.
                    _isOffline.value = false
                }
                override fun onLost(network: android.net.Network) {
                    // Re-reads the current active network rather than assuming offline, since
                    // another network may still be up after one is lost, e.g. Wi-Fi drops while
                    // mobile data stays.
                    val active = cm.activeNetwork
                    val c = active?.let { cm.getNetworkCapabilities(it) }
                    _isOffline.value = c == null ||
                        !c.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                }
            }
            networkCallback = cb
            cm.registerNetworkCallback(
                android.net.NetworkRequest.Builder().build(),
                cb
            )
        } catch (_: Exception) { }
    }

    override fun onCleared() {
        super.onCleared()
        // The SSE loop runs in the service's own scope, so it is stopped here explicitly.
        realtimeService.stop()
        sfx.release()
        try {
            val cm = getApplication<Application>()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
                    as? android.net.ConnectivityManager
            // cm comes from a safe cast and may be null, so both the callback and the manager are
            // null-checked.
            networkCallback?.let { cm?.unregisterNetworkCallback(it) }
        } catch (_: Exception) { }
    }

    fun bootstrap() {
        viewModelScope.launch {
            // On a repeat bootstrap with content already on screen, the loading flag is not raised
            // again, so existing content stays visible while data reloads.
            val hasCachedContent = _appConfig.value != null ||
                _casinoGames.value.isNotEmpty() ||
                _casinoHomeData.value != null
            if (!hasCachedContent) _isConfigLoading.value = true
            _configError.value = null

            // Only ever raises the gate here; hiding it is left to whoever records acceptance.
            if (!sessionManager.isAgeGateAccepted()) {
                _showAgeGate.value = true
            }

            // The casino feed starts loading before the config request.
            loadCasinoHomeFeed()

            // Logged-in extras and the other startup work run in their own coroutines.
            if (sessionManager.isLoggedIn()) {
                // Cookies are synced before the logged-in extras start, so any web view in use
                // carries the current session.
                syncWebViewSessionCookies(sessionManager.getSessionCookie())
                launch { bootstrapProfileLoader() }
            }
            // These children run concurrently with the config fetch below; a failure inside them
            // is not caught by this try block.
            launch { bootstrapLobbyLoader() }
            launch { delayedPaymentLoader(this) }

            try {
                val cfg = fetchAppConfig(this@MainViewModel)
                _appConfig.value = cfg
                // The cache write runs on the IO dispatcher with this config, so the vendor and
                // maintenance updates below do not wait for it.
                launch(Dispatchers.IO) { appConfigSaver(cfg) }
                val vendors = cfg.providers?.activeVendors.orEmpty()
                // An empty vendor list leaves the previous pools, sections and logos untouched.
                if (vendors.isNotEmpty()) {
                    mergeVendorPools(configVendors = vendors)
                    rebuildHomeSections(prefetchTopVisible = false)
                    prefetchVendorLogos(_activeVendors.value)
                }
                // Maintenance gate: the server-side flag drives the maintenance screen state.
                cfg.maintenance?.let { m ->
                    if (m.enabled) {
                        // Only turns maintenance on; a config with maintenance disabled does not
                        // clear an earlier true value.
                        _isMaintenance.value = true
                        _maintenanceMessage.value = m.message
                    }
                }
                // Update gate: an installed version below the config's minimum blocks the app.
                _isUpdateRequired.value = cfg.version?.let { isAppOutdated(it.minVersion) } == true
            } catch (e: Exception) {
                // A failed fetch keeps any config already loaded; with none, the error is shown
                // with a retry (bootstrap again).
                if (_appConfig.value == null) {
                    _configError.value = e.localizedMessage ?: "Unable to load the app configuration."
                }
            } finally {
                _isConfigLoading.value = false
            }
        }
    }

    /** Pull-down refresh: re-fetch config and lobby data in parallel. */
    fun refreshOnPull() {
        viewModelScope.launch {
            _isRefreshing.value = true
            try {
                // Caches are emptied first so the reloads below go to the server instead of
                // returning memoized results.
                providerHomeCache.clear()
                providerCatalogCache.clear()
                casinoCatalogQueryCache.clear()

                // Starts the config request before the lobby reloads so it overlaps them, and it
                // is awaited only after they are issued.
                val cfgDeferred = async { fetchAppConfig(this@MainViewModel) }
                loadCasinoHomeFeed()
                loadFullLobbyCatalog()
                loadCasinoVendors()
                loadSportsbookProviders()
                if (_selectedHomeVendor.value != "ALL") {
                    selectHomeProvider(_selectedHomeVendor.value, forceRefresh = true)
                }
                if (_selectedVendor.value != "ALL" || _selectedCategory.value != "hot") {
                    syncCasinoCatalogFromServer(_selectedCategory.value, _selectedVendor.value, forceRefresh = true)
                }
                refreshBalance()

                // If the config fetch threw, the exception surfaces here and the empty catch skips
                // the config, vendor and haptic steps. The finally block still clears the
                // refreshing flag.
                val cfg = cfgDeferred.await()
                _appConfig.value = cfg
                launch(Dispatchers.IO) { saveRefreshedConfig(this@MainViewModel, cfg) }
                cfg.providers?.activeVendors?.takeIf { it.isNotEmpty() }?.let { vendors ->
                    mergeVendorPools(configVendors = vendors)
                    rebuildHomeSections(prefetchTopVisible = false)
                    prefetchVendorLogos(_activeVendors.value)
                }
                triggerHaptic()
            } catch (_: Exception) {
            } finally {
                _isRefreshing.value = false
            }
        }
    }

    private fun isAppOutdated(minVersion: String): Boolean {
        // Returns true when the installed version sorts before the server minimum; for example,
        // installed 3.0.0 and a minVersion of "3.2.0" give a negative comparison and so report the
        // app as outdated.
        val installed = AppUpdaterManager.getInstalledAppInfo(getApplication()).versionName
        return VersionComparator.compareVersions(installed, minVersion) < 0
    }

    // ── Authentication ──

    fun getWebAuthHeaders(): Map<String, String> {
        val token = sessionManager.getToken()
        // A null or blank token yields an empty map, so callers can attach the result
        // unconditionally without sending an empty Bearer header.
        return if (!token.isNullOrBlank()) mapOf("Authorization" to "Bearer $token") else emptyMap()
    }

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
                installedVersionName = activeVersionInfo.versionName,
                installedBuildNumber = activeVersionInfo.buildNumber,
                completedOtaVersion = sessionManager.getCompletedOtaVersion(),
                completedOtaBuild = sessionManager.getCompletedOtaBuild(),
                dismissedOtaVersion = sessionManager.getDismissedOtaVersion(),
                dismissedOtaBuild = sessionManager.getDismissedOtaBuild(),
                manual = manual
            )

            if (decision.shouldShowDialog) {
                _otaUpdateState.value = OtaUpdateUiState(
                    visible = true,
                    versionInfo = remoteInfo,
                    isForceUpdate = decision.isForceUpdate,
                    stage = OtaDownloadStage.IDLE,
                    totalMb = remoteInfo.fileSizeMb ?: 0.0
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
                totalMb = remoteInfo.fileSizeMb ?: 0.0,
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
                        totalMb = totalMb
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

    /*
     * Holds the session, repository and realtime service for the app's main screens, and ties their
     * work to whether the app is in the foreground. setAppForeground is the switch. On resume with a
     * session it resyncs WebView cookies, starts the realtime service with a four-second profile poll
     * and refreshes support data; on leaving the foreground it cancels both polling jobs. login builds
     * the request and, on success, resets the prompt and support state before taking that same
     * realtime and polling path. On a 409 "already logged in" reply it instead stores the attempt for
     * the prompt.
     */

    /**
     * Called when the app moves to or from the foreground
     */
    fun setAppForeground(foreground: Boolean) {
        isAppForeground = foreground
        if (foreground) {
            // Resume websocket and polling jobs
            if (sessionManager.isLoggedIn()) {
                syncWebViewSessionCookies(sessionManager.getSessionCookie())
                startRealtimeAndPolling()
                refreshBalance()
            }
            onResumeCheckPendingInstall()
            checkForUpdates(false)
            
            if (isSupportScreenOpen) {
                startSupportPolling()
            } else {
                viewModelScope.launch { refreshSupportThread(silent = true) }
            }
        } else {
            // Stop polling while in the background
            balancePollingJob?.cancel()
            // Nulling the references after cancelling leaves no stale job handle behind for the
            // next start call.
            balancePollingJob = null
            supportPollingJob?.cancel()
            supportPollingJob = null
        }
    }

    fun startRealtimeAndPolling() {
        realtimeService.start()
        startBalancePolling()
    }

    fun stopRealtimeAndPolling() {
        realtimeService.stop()
        balancePollingJob?.cancel()
    }

    private fun startBalancePolling() {
        // Cancelling the earlier job first keeps at most one poll loop running, since
        // startRealtimeAndPolling runs from both login and resume.
        balancePollingJob?.cancel()
        
        // Foreground gating: Only poll if the app is active
        if (!isAppForeground) {
            return
        }

        balancePollingJob = viewModelScope.launch {
            // The loop checks isAppForeground again each round, so it ends within one delay after
            // a move to the background. Without a session it keeps looping but skips the fetch.
            while (isActive && isAppForeground) {
                if (sessionManager.isLoggedIn()) {
                    // Failures are swallowed so one bad request does not end the loop; the next
                    // attempt comes 4000 ms later.
                    try {
                        repository.fetchProfile()
                    } catch (e: Exception) {
                        // Ignore polling errors silently
                    }
                }
                delay(4000) // 4 seconds polling
            }
        }
    }

    /**
     * Force refresh balance and info from server
     */
    fun refreshBalance() {
        // Runs once in viewModelScope; the fetch is skipped when no session is held.
        viewModelScope.launch {
            if (sessionManager.isLoggedIn()) {
                repository.fetchProfile()
            }
        }
    }

    /**
     * Refresh all active tabs data: profile, funding, turnover, history and targets
     */
    fun refreshAllUserData() {
        viewModelScope.launch {
            // Nothing loads when no user is held. Otherwise the profile is fetched first and the
            // other loads run one after another in this coroutine.
            if (user.value == null) return@launch
            repository.fetchProfile()
            loadFundingRequests()
            loadTurnoverStatus()
            loadLedger()
            loadPlayerTargets(silent = true)
        }
    }

    /**
     * Login action
     */
    suspend fun login(identifier: String, pass: String, countryCode: String, forceLogout: Boolean = true): Result<Unit> {
        return try {
            // The trimmed identifier fills all three identifier positions of LoginRequest.
            val cleanId = identifier.trim()
            val req = LoginRequest(
                cleanId,
                cleanId,
                cleanId,
                pass,
                countryCode,
                forceLogout
            )
            repository.login(req)
            // After successful login, reset login and support state and start polling
            syncWebViewSessionCookies(sessionManager.getSessionCookie())
            // Support state is cleared before the new session's data loads, so the previous
            // session's ticket, messages and unread count are not kept.
            _alreadyLoggedInState.value = AlreadyLoggedInState(false)
            _supportTicket.value = null
            _supportMessages.value = emptyList()
            _supportUnreadCount.value = 0
            startRealtimeAndPolling()
            refreshAllUserData()
            viewModelScope.launch { refreshSupportThread(silent = true) }
            viewModelScope.launch { repository.fetchRemoteFavorites() }
            triggerHaptic()
            showToast("Welcome back!")
            Result.success(Unit)
        } catch (e: ApiException) {
            // Only a 409 on an attempt made without forceLogout fills the prompt state, and only
            // if it carries the ALREADY_LOGGED_IN code or a message containing "another device" in
            // any case. The untrimmed identifier, password and country code are stored with it.
            // For example, a 409 with forceLogout = true skips this and just returns a failure.
            if (e.statusCode == 409 && !forceLogout && (e.errorCode == "ALREADY_LOGGED_IN" || e.errorMessage.contains("another device", ignoreCase = true))) {
                // Remember the pending login for the already-logged-in prompt
                _alreadyLoggedInState.value = AlreadyLoggedInState(
                    true,
                    e.errorMessage,
                    e.activeDeviceIp,
                    e.activeDeviceLastActive,
                    identifier,
                    pass,
                    countryCode
                )
            }
            Result.failure(e)
        } catch (e: Exception) {
            // Any other exception is also returned as Result.failure rather than thrown to the
            // caller.
            Result.failure(e)
        }
    }

    /**
     * Keeps login, registration, support-chat and casino-catalog state in private MutableStateFlows.
     * Every casino category, vendor or filter change goes through applyCasinoSelection, which manages
     * the query cache and the single fetch job.
     */

    /**
     * Repeats the pending login with forceLogout = true. The state is read before the coroutine
     * launches, so the credentials used are the ones pending at call time.
     */
    fun confirmForceLogin() {
        val st = _alreadyLoggedInState.value
        viewModelScope.launch {
            login(st.pendingIdentifier, st.pendingPass, st.pendingCountry, forceLogout = true)
        }
    }

    fun dismissAlreadyLoggedIn() {
        _alreadyLoggedInState.value = AlreadyLoggedInState(show = false)
    }

    suspend fun register(
        username: String,
        pass: String,
        phone: String?,
        countryCode: String,
        parentId: String?
    ): Result<Unit> {
        return try {
            // A null or blank phone becomes null. For "+880" the number goes through
            // sanitizeBdPhoneNumber; otherwise all non-digits are stripped, e.g. "(555) 12-34"
            // becomes "5551234". A result that is empty after cleaning, such as from "--", also
            // becomes null.
            val cleanPhone = phone?.trim()?.takeIf { it.isNotEmpty() }?.let {
                if (countryCode == "+880") ValidationUtils.sanitizeBdPhoneNumber(it) else it.replace(Regex("[^0-9]"), "")
            }?.takeIf { it.isNotEmpty() }
            val req = RegisterRequest(
                username = username,
                password = pass,
                phone = cleanPhone,
                countryCode = countryCode,
                parentId = parentId?.takeIf { it.isNotBlank() }
            )
            // If this throws, the catch returns a failure and none of the session steps below run.
            repository.register(req)
            syncWebViewSessionCookies(sessionManager.getSessionCookie())
            // Clears support data left from any previous account before the new session's thread
            // loads.
            _supportTicket.value = null
            _supportMessages.value = emptyList()
            _supportUnreadCount.value = 0
            startRealtimeAndPolling()
            refreshAllUserData()
            // Launched separately, so register returns without waiting for it. A failure here does
            // not reach the catch or change the result.
            viewModelScope.launch {
                refreshSupportThread(silent = true)
            }
            triggerHaptic()
            showToast("Account created successfully! Welcome to WinBate.")
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * All steps run in order in one coroutine: polling and live support stop, support state is
     * cleared, and only then does repository.logout run.
     */
    fun logout() {
        viewModelScope.launch {
            stopRealtimeAndPolling()
            closeLiveSupport()
            _supportTicket.value = null
            _supportMessages.value = emptyList()
            _supportUnreadCount.value = 0
            repository.logout()
            showToast("Logged out successfully.")
        }
    }

    /**
     * Returns early only when the same category, ignoring case, is requested while a fetch is
     * still active. Otherwise the selection is reapplied with the current vendor.
     */
    fun setCasinoCategory(cat: String) {
        val cleanCat = cat.trim().ifBlank { "hot" }
        val currentVendor = _selectedVendor.value
        if (cleanCat.equals(_selectedCategory.value, ignoreCase = true) && casinoCatalogFetchJob?.isActive == true) {
            return
        }
        applyCasinoSelection(cleanCat, currentVendor)
    }

    fun setCasinoVendor(vendor: String) {
        val cleanVendor = vendor.trim().ifBlank { "ALL" }
        applyCasinoSelection(_selectedCategory.value, cleanVendor)
    }

    /**
     * Sets both values at once, so only one applyCasinoSelection call runs.
     */
    fun setCasinoFilter(category: String, vendor: String) {
        applyCasinoSelection(category.trim().ifBlank { "hot" }, vendor.trim().ifBlank { "ALL" })
    }

    private fun applyCasinoSelection(category: String, vendor: String) {
        // The category is stored lowercased, but the vendor keeps its case in state and is
        // lowercased only in the cache key.
        val cleanCat = category.trim().lowercase().ifBlank { "hot" }
        val cleanVendor = vendor.trim().ifBlank { "ALL" }
        val isSpecificProvider = !cleanVendor.equals("ALL", ignoreCase = true)
        val isSpecificCategory = cleanCat != "hot" && cleanCat != "all"

        _selectedCategory.value = cleanCat
        _selectedVendor.value = cleanVendor

        // Only provider- or category-specific queries are served from the cache
        val queryKey = "$cleanCat|${cleanVendor.lowercase()}"
        val cached = if (isSpecificProvider || isSpecificCategory) casinoCatalogQueryCache[queryKey] else null
        // A cached empty list counts as a miss and leads to a fresh fetch.
        if (cached != null && cached.isNotEmpty()) {
            casinoCatalogFetchJob?.cancel()
            _activeRemoteCasinoGames.value = cached
            _isCasinoLoading.value = false
            filterGames(prefetchFiltered = true)
            return
        }

        // Clears the previous remote list before either the general path or a fetch.
        _activeRemoteCasinoGames.value = null

        // With category "hot" or "all" and vendor "ALL", nothing is fetched and filterGames runs
        // with prefetch enabled.
        if (!isSpecificProvider && !isSpecificCategory) {
            casinoCatalogFetchJob?.cancel()
            _isCasinoLoading.value = false
            filterGames(prefetchFiltered = true)
            return
        }

        // The loading flag is set and games are filtered without prefetch before the server sync
        // starts.
        _isCasinoLoading.value = true
        filterGames(prefetchFiltered = false)
        syncCasinoCatalogFromServer(cleanCat, cleanVendor)
    }

    /**
     * Stores the search text untrimmed and refilters with default arguments, leaving the remote
     * list and the fetch job untouched.
     */
    fun setCasinoSearch(search: String) {
        _searchQuery.value = search
        filterGames()
    }

    /*
     * Tracks which game provider the home screen shows, switching between an "ALL" view and one
     * vendor's home data and game list. selectHomeProvider cancels any earlier load and shows whatever
     * is cached for the vendor right away. It fetches home data and catalog concurrently on the IO
     * dispatcher only when the cache is incomplete or a refresh is forced. Results fill two caches
     * keyed by the lowercased vendor code. They reach the state flows only if that vendor is still
     * selected, after which the home sections are rebuilt.
     */

    fun selectHomeProvider(vendorCode: String, forceRefresh: Boolean = false) {
        // Surrounding whitespace is trimmed and blank input falls back to "ALL", so "  " becomes
        // "ALL" and " abc " becomes "abc".
        val cleanCode = vendorCode.trim().ifBlank { "ALL" }
        
        // Cancelling first keeps a slower earlier load from publishing over the newer selection.
        homeProviderJob?.cancel()
        _selectedHomeVendor.value = cleanCode

        // The check ignores case, so "all" also clears the provider state, and the stored value
        // becomes "ALL".
        if (cleanCode.equals("ALL", ignoreCase = true)) {
            _selectedHomeVendor.value = "ALL"
            _activeProviderHomeData.value = null
            _homeProviderDirectGames.value = emptyList()
            _isHomeProviderLoading.value = false
            rebuildHomeSections(prefetchTopVisible = true)
            return
        }

        val cacheKey = cleanCode.lowercase()
        val cachedHome = if (!forceRefresh) providerHomeCache[cacheKey] else null
        // With forceRefresh both lookups are skipped, so provider data and games stay empty until
        // the fetch returns.
        val cachedCatalog = if (!forceRefresh) providerCatalogCache[cacheKey] else null

        _activeProviderHomeData.value = cachedHome
        _homeProviderDirectGames.value = cachedCatalog ?: emptyList()

        // Check if we have full cache to avoid showing loading spinner
        if (cachedHome != null && !cachedCatalog.isNullOrEmpty() && !forceRefresh) {
            // A full cache means home data plus a non-empty catalog; an empty cached catalog still
            // triggers a fetch.
            _isHomeProviderLoading.value = false
            rebuildHomeSections(prefetchTopVisible = true)
            return
        }

        _isHomeProviderLoading.value = true
        // Prefetch is requested only when some cached data is already on screen.
        rebuildHomeSections(prefetchTopVisible = (cachedHome != null || !cachedCatalog.isNullOrEmpty()))

        homeProviderJob = viewModelScope.launch(Dispatchers.IO) {
            val providerName = resolveVendorDisplayName(cleanCode)
            // Match locally in the background if the cached catalog was empty
            if (cachedCatalog.isNullOrEmpty()) {
                val snapshotForFilter = _allCatalogGames.value
                // This is a child of the IO job, so cancelling homeProviderJob also cancels the
                // local match.
                launch(Dispatchers.Default) {
                    applyHomeProviderDirect(this@MainViewModel, snapshotForFilter, cleanCode)
                }
            }
            try {
                // Load the provider home data and catalog in parallel
                val providerHomeDeferred = async { fetchCasinoHome(this@MainViewModel, cleanCode, providerName) }
                val providerCatalogDeferred = async { fetchCasinoLobby(this@MainViewModel, cleanCode, providerName) }

                val remoteHomeData = providerHomeDeferred.await()
                val remoteCatalog = providerCatalogDeferred.await().resolvedGames

                // A null home or an empty catalog leaves the existing cache entries as they were.
                if (remoteHomeData != null) {
                    providerHomeCache[cacheKey] = remoteHomeData
                    remoteHomeData.sections.values.forEach { registerDynamicGames(it.games) }
                }

                if (remoteCatalog.isNotEmpty()) {
                    providerCatalogCache[cacheKey] = remoteCatalog
                    registerDynamicGames(remoteCatalog)
                }

                // A result for a vendor that is no longer selected still fills the caches but does
                // not touch the visible state.
                if (_selectedHomeVendor.value.equals(cleanCode, ignoreCase = true)) {
                    if (remoteHomeData != null) {
                        _activeProviderHomeData.value = remoteHomeData
                    }

                    // Combine the catalog with the games of every home section, without duplicate ids
                    val directList = buildList {
                        addAll(remoteCatalog)
                        remoteHomeData?.let { data ->
                            data.sections.values.forEach { section -> addAll(section.games) }
                        }
                    }.distinctBy { it.id }
                    
                    // An empty merged list keeps the games already shown instead of clearing them.
                    if (directList.isNotEmpty()) {
                        _homeProviderDirectGames.value = directList
                    }
                    
                    rebuildHomeSectionsNow(prefetchTopVisible = true)
                }
            } catch (e: Exception) {
                // Ignored; the loading flag is reset below
            } finally {
                // The same guard stops an outdated job from hiding the spinner of a newer load.
                if (_selectedHomeVendor.value.equals(cleanCode, ignoreCase = true)) {
                    _isHomeProviderLoading.value = false
                }
            }
        }
    }

    /*
     * Keeps the casino lobby state for the main screen in state flows: the selected category and
     * vendor, the search query, the server catalogs and a loading flag. syncCasinoCatalogFromServer
     * decides whether a selection needs the server at all. When it does, the method first tries a
     * cache keyed by category and vendor, and otherwise fetches on the IO dispatcher. A fetched result
     * is cached, then published only while the selection and a sequence counter are still unchanged.
     * Favorites change through SessionManager and are then synced to the repository in the background,
     * and home search sends debounced remote queries.
     */

    private fun syncCasinoCatalogFromServer(
        category: String,
        vendor: String,
        forceRefresh: Boolean = false
    ) {
        casinoCatalogFetchJob?.cancel()
        // Normalization example: " Slots " becomes "slots" and a blank category becomes "hot". The
        // vendor is only trimmed, keeping its case, and a blank vendor becomes "ALL".
        val cleanCat = category.trim().lowercase().ifBlank { "hot" }
        val cleanVendor = vendor.trim().ifBlank { "ALL" }

        val isSpecificProvider = !cleanVendor.equals("ALL", ignoreCase = true)
        // "hot" and "all" both mean no category filter, so neither is sent to the server.
        val isSpecificCategory = cleanCat != "hot" && cleanCat != "all"

        // Only a specific provider or category hits the server; hot/all with every vendor stays local.
        if (!isSpecificProvider && !isSpecificCategory) {
            // Setting null here, rather than an empty list, marks the selection as served locally.
            _activeRemoteCasinoGames.value = null
            _isCasinoLoading.value = false
            return
        }

        // Example: category "Slots" with vendor "PG" gives the key "slots|pg", so "PG" and "pg"
        // share one entry.
        val queryKey = "$cleanCat|${cleanVendor.lowercase()}"

        if (!forceRefresh) {
            // Only a non-empty cached list counts as a hit; otherwise the code falls through to a
            // network fetch.
            casinoCatalogQueryCache[queryKey]?.takeIf(List<CasinoGame>::isNotEmpty)?.let { cached ->
                _activeRemoteCasinoGames.value = cached
                _isCasinoLoading.value = false
                // A cache hit is handed to filterGames with prefetchFiltered = true instead of
                // being prioritized here.
                filterGames(prefetchFiltered = true)
                return
            }
        }

        _isCasinoLoading.value = true
        // The display name is resolved only for a specific provider and is null otherwise.
        val vendorDisplayName = resolveVendorDisplayName(cleanVendor).takeIf { isSpecificProvider }

        casinoCatalogFetchJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // Category and vendor are passed as null when they are "hot"/"all" or "ALL", so
                // the server receives only real filters.
                val lobby = repository.getCasinoLobby(
                    cleanCat.takeIf { isSpecificCategory },
                    cleanVendor.takeIf { isSpecificProvider },
                    null,
                    vendorDisplayName
                )
                val serverGames = lobby.resolvedGames
                if (serverGames.isNotEmpty()) {
                    casinoCatalogQueryCache[queryKey] = serverGames
                    // A provider-only result also fills providerCatalogCache under the lowercased
                    // vendor code.
                    if (isSpecificProvider && !isSpecificCategory) {
                        providerCatalogCache[cleanVendor.lowercase()] = serverGames
                    }
                    registerDynamicGames(serverGames)
                }

                // User may have switched tabs while we were fetching.
                val stillOnSelection = _selectedCategory.value.equals(cleanCat, ignoreCase = true) &&
                    _selectedVendor.value.equals(cleanVendor, ignoreCase = true)
                // Results are cached even if the user has moved on, but they are published only
                // when still on this selection and non-empty.
                if (!stillOnSelection || serverGames.isEmpty()) return@launch

                // Cancels a pending filter run so it cannot write its list over these server
                // games.
                filterJob?.cancel()
                val mySeq = casinoFilterSeq.incrementAndGet()
                _activeRemoteCasinoGames.value = serverGames

                val query = _searchQuery.value.trim().lowercase()
                // Prioritization runs on the Default dispatcher, using the current search query.
                val prioritized = withContext(Dispatchers.Default) {
                    prioritizedGames(this@MainViewModel, query, serverGames)
                }
                // All three checks must pass, because the selection or the sequence counter may
                // have changed while prioritization ran.
                if (mySeq == casinoFilterSeq.get() &&
                    _selectedCategory.value.equals(cleanCat, ignoreCase = true) &&
                    _selectedVendor.value.equals(cleanVendor, ignoreCase = true)
                ) {
                    _casinoGames.value = prioritized
                    if (prioritized.isNotEmpty()) {
                        // Only the first 12 prioritized games have their images prefetched.
                        prefetchGameImages(prioritized, limit = 12)
                    }
                }
            } catch (e: Exception) {
                // A failed fetch leaves the current lists as they are.
            } finally {
                // The loading flag is cleared only for the current selection, so a newer fetch for
                // a different selection keeps its own spinner.
                if (_selectedCategory.value.equals(cleanCat, ignoreCase = true) &&
                    _selectedVendor.value.equals(cleanVendor, ignoreCase = true)
                ) {
                    _isCasinoLoading.value = false
                }
            }
        }
    }

    /**
     * Matches a vendor by code or name, ignoring case. The name is returned only if it is
     * non-blank and differs from the input: code "pg" with name "PG Soft" gives "PG Soft", while
     * name "PG" gives null.
     */
    private fun resolveVendorDisplayName(vendorCode: String): String? {
        val vendor = _activeVendors.value.firstOrNull {
            it.code.equals(vendorCode, ignoreCase = true) || it.name.equals(vendorCode, ignoreCase = true)
        }
        return vendor?.name?.takeIf { it.isNotBlank() && !it.equals(vendorCode, ignoreCase = true) }
    }

    private fun registerDynamicGames(games: List<CasinoGame>) {
        games.forEach { game ->
            if (game.hasCoverImage) {
                val existing = dynamicCatalogGames[game.id]
                // Keeps the first game seen for each id, replacing it only when the stored one
                // lacks a raw image URL and the new one has one.
                if (existing == null || (existing.rawImageUrl.isNullOrBlank() && !game.rawImageUrl.isNullOrBlank())) {
                    dynamicCatalogGames[game.id] = game
                }
            }
        }
    }

    fun toggleFavoriteGame(game: CasinoGame) {
        triggerLightHaptic()
        // The toggle returns the new state, and the favorite-id snapshot is read after the toggle
        // so the sync sends the updated set.
        val isNowFavorite = sessionManager.toggleFavoriteGame(game.id)
        val snapshot = sessionManager.favoriteGameIds.value
        viewModelScope.launch(Dispatchers.IO) {
            repository.syncFavoriteGame(game.id, isNowFavorite, snapshot)
        }
    }

    fun clearAllFavorites() {
        triggerLightHaptic()
        sessionManager.clearAllFavorites()
    }


    fun searchHomeGamesRemote(query: String) {
        homeSearchJob?.cancel()
        val clean = query.trim()
        // Queries shorter than two characters clear the results without a request.
        if (clean.length < 2) {
            _homeSearchRemoteResults.value = emptyList()
            return
        }
        homeSearchJob = viewModelScope.launch(Dispatchers.IO) {
            // Debounce so fast typing only sends the last query.
            delay(220L)
            // Because each call cancels the previous job, a job cancelled during the delay never
            // reaches this request, so only the last query is sent.
            val remote = repository.searchCasinoGames(clean)
            _homeSearchRemoteResults.value = remote
        }
    }

    /*
     * Holds the casino screen's state in state flows and fills it from three repository loads: the
     * home feed, the active vendor list and the full live lobby. Each source writes vendors into its
     * own pool. mergeVendorPools combines the pools under one lock, so loads that finish in any order
     * on different threads still publish a single union. While casinoCatalogFetchJob is active, the
     * loads skip filtering and leave the casino loading flag to that job. Errors are swallowed, and
     * only the home feed falls back to the lobby when no games are shown yet.
     */

    fun loadCasinoHomeFeed() {
        viewModelScope.launch {
            // The spinner is shown only on a first load, so a refresh keeps the current game list
            // visible.
            if (_casinoGames.value.isEmpty()) {
                _isCasinoLoading.value = true
            }
            try {
                try {
                    // A null home result falls back only when nothing is shown yet. The
                    // return@launch still runs the outer finally.
                    val home = repository.getCasinoHome() ?: run {
                        if (_casinoGames.value.isEmpty()) loadCasinoLobbyFallback()
                        return@launch
                    }
                    _casinoHomeData.value = home
                    // This child coroutine runs on IO so that saving to the cache does not delay
                    // the state updates that follow.
                    launch(Dispatchers.IO) { casinoHomeFeedSaver(home) }
                    if (home.vendors.isNotEmpty()) {
                        // The constructor arguments are positional, so their order must stay code,
                        // name, game count, logo URL.
                        val vendors = home.vendors.map { v ->
                            ActiveVendor(
                                v.code,
                                v.name,
                                v.gameCount,
                                v.logoUrl
                            )
                        }
                        // Only the home pool is replaced, and the API and config pools are kept as
                        // they were.
                        mergeVendorPools(homeVendors = vendors, persist = true)
                        prefetchVendorLogos(_activeVendors.value)
                    }
                    rebuildHomeSections(prefetchTopVisible = true)
                    if (casinoCatalogFetchJob?.isActive != true) {
                        filterGames(prefetchFiltered = false)
                    }
                    _isConfigLoading.value = false
                } catch (_: Exception) {
                    if (_casinoGames.value.isEmpty()) {
                        loadCasinoLobbyFallback()
                    }
                }
            } finally {
                // This runs after the early return and after caught errors too, but it only clears
                // the flag when no catalog job still owns it.
                if (casinoCatalogFetchJob?.isActive != true) {
                    _isCasinoLoading.value = false
                }
            }
        }
    }
    fun loadCasinoVendors() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val vendors = repository.getActiveCasinoVendors()
                if (vendors.isNotEmpty()) {
                    mergeVendorPools(apiVendors = vendors, persist = true)
                    rebuildHomeSections(prefetchTopVisible = false)
                    prefetchVendorLogos(_activeVendors.value)
                }
            } catch (_: Exception) {
            }
        }
    }

    // Replaces each pool that is given, then publishes the ordered union of all pools
    // and optionally saves it to the catalog cache.
    private fun mergeVendorPools(
        configVendors: List<ActiveVendor>? = null,
        apiVendors: List<ActiveVendor>? = null,
        homeVendors: List<ActiveVendor>? = null,
        persist: Boolean = true
    ) {
        // The union is built inside the lock, in config, API, home order, and passed whole to
        // buildOrderedProviders. Publishing happens outside the lock.
        val merged = synchronized(vendorLock) {
            if (configVendors != null) {
                configVendorPool = configVendors
            }
            if (apiVendors != null) {
                apiVendorPool = apiVendors
            }
            if (homeVendors != null) {
                homeVendorPool = homeVendors
            }
            val combined = buildList(configVendorPool.size + apiVendorPool.size + homeVendorPool.size) {
                addAll(configVendorPool)
                addAll(apiVendorPool)
                addAll(homeVendorPool)
            }
            // If all three pools are empty, nothing is written or saved, so _activeVendors keeps
            // its last non-empty value.
            if (combined.isEmpty()) {
                emptyList()
            } else {
                HomeCatalogUtils.buildOrderedProviders(combined)
            }
        }
        if (merged.isNotEmpty()) {
            _activeVendors.value = merged
            if (persist) {
                // The save runs in its own coroutine, so a slow cache write never holds vendorLock
                // or the caller.
                viewModelScope.launch(Dispatchers.IO) {
                    catalogCache.saveActiveVendors(merged)
                }
            }
        }
    }

    /**
     * A null or empty lobby result, or any error, leaves all state unchanged.
     */
    fun loadFullLobbyCatalog() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val lobbyGames = repository.getCasinoLobbyLive()
                if (!lobbyGames.isNullOrEmpty()) {
                    _fullLobbyGames.value = lobbyGames
                    catalogCache.saveLobbyGames(lobbyGames)
                    rebuildHomeSections(prefetchTopVisible = false)
                    if (casinoCatalogFetchJob?.isActive != true) {
                        filterGames(prefetchFiltered = false)
                    }
                    // The config loading flag is cleared by whichever of this load or the home
                    // feed succeeds first.
                    _isConfigLoading.value = false
                    ensureFeaturedHotGames()
                }
            } catch (_: Exception) {
            }
        }
    }

    /*
     * Builds the lobby's game-catalog state and warms Coil's caches for the images the home screen
     * shows first. The lobby fallback fills the full and prioritized game lists. collectUnifiedCatalog
     * merges home-section games, lobby games and hot picks fetched on demand, keyed by id.
     * rebuildHomeSections recomputes sections on the Default dispatcher, cancelling the previous job
     * and handing each run a fresh sequence number. Game-image prefetches are tracked so each new wave
     * disposes the old one, while logo prefetches are never tracked.
     */

    private fun ensureFeaturedHotGames() {
        // Only one fetch can run at a time. The flag is reset only when every request came back
        // empty, which allows a retry. After a success, or when nothing was missing, it stays set
        // for this ViewModel's lifetime.
        if (!featuredHotFetchStarted.compareAndSet(false, true)) return
        viewModelScope.launch(Dispatchers.IO) {
            val before = collectUnifiedCatalog()
            // A pick is fetched only if it is marked needsFetch and is absent from the catalog.
            // For example, three such picks with two already present trigger one request.
            val missingPicks = HomeCatalogUtils.HOT_PICKS.filter { pick ->
                pick.needsFetch && HomeCatalogUtils.findHotPick(before, pick) == null
            }
            if (missingPicks.isEmpty()) return@launch
            // Each missing pick is fetched concurrently, and picks that return null are dropped.
            val fetched = missingPicks.map { pick ->
                async { hotPickSearch(pick) }
            }.awaitAll().filterNotNull()
            if (fetched.isEmpty()) {
                featuredHotFetchStarted.set(false)
                return@launch
            }
            // Registers the fetched games before the rebuild so its catalog includes them. Image
            // prefetch is skipped here.
            registerDynamicGames(fetched)
            rebuildHomeSections(prefetchTopVisible = false)
        }
    }

    private suspend fun loadCasinoLobbyFallback() {
        try {
            val lobby = repository.getCasinoLobby(
                category = _selectedCategory.value,
                provider = _selectedVendor.value,
                search = _searchQuery.value
            )
            val fallback = lobby.data.orEmpty()
            // An empty response returns early, keeping the previous lists rather than clearing
            // them.
            if (fallback.isEmpty()) return
            _fullLobbyGames.value = fallback
            // _fullLobbyGames keeps the response order, while the prioritized copy, computed on
            // Default, goes to _casinoGames.
            val prioritized = withContext(Dispatchers.Default) { prioritizeGames(fallback) }
            _casinoGames.value = prioritized
            rebuildHomeSections(prefetchTopVisible = true)
        } catch (e: Exception) {
            // The fallback load is best effort; failures leave the current state untouched.
        }
    }

    private fun cancelActiveImagePrefetches() {
        synchronized(activePrefetchDisposables) {
            // runCatching ensures one failing dispose neither stops the rest nor leaves the list
            // uncleared.
            activePrefetchDisposables.forEach { runCatching { it.dispose() } }
            activePrefetchDisposables.clear()
        }
    }

    private fun prefetchGameImages(games: List<CasinoGame>, limit: Int = 18) {
        // The previous wave is cancelled even when the new list is empty.
        cancelActiveImagePrefetches()
        if (games.isEmpty()) return
        val app = getApplication<Application>()
        val loader = Coil.imageLoader(app)
        val created = ArrayList<Disposable>()
        // Duplicate URLs are skipped. limit counts enqueued requests, so games without an image
        // candidate or with a repeated URL use up none of it.
        val seen = HashSet<String>(limit * 2)
        for (g in games) {
            if (created.size >= limit) break
            val url = GameLaunchUtils.buildImageCandidates(g.rawImageUrl).firstOrNull() ?: continue
            if (!seen.add(url)) continue
            val request = ImageRequest.Builder(app)
                .data(url)
                .size(Size(256, 256))
                .precision(Precision.INEXACT)
                .allowRgb565(true)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.ENABLED)
                .build()
            created.add(loader.enqueue(request))
        }
        // Requests are collected locally first, so the lock is held only for this append.
        synchronized(activePrefetchDisposables) {
            activePrefetchDisposables.addAll(created)
        }
    }

    private fun prefetchTopHomeImages(sections: HomeSectionsUiState) {
        // At most 9 + 6 + 3 = 18 games, which matches the limit of 18.
        val wave = buildList(24) {
            addAll(sections.hotGames.take(9))
            addAll(sections.slotsGames.take(6))
            addAll(sections.crashGames.take(3))
        }
        if (wave.isNotEmpty()) prefetchGameImages(wave, limit = 18)
    }

    /** Prefetches small vendor logos. */
    private fun prefetchVendorLogos(vendors: List<ActiveVendor>) {
        // These requests are not tracked, so cancelActiveImagePrefetches never disposes them.
        if (vendors.isEmpty()) return
        val app = getApplication<Application>()
        val loader = Coil.imageLoader(app)
        // Only the first 12 vendors are considered, and blank URLs still count toward those 12.
        vendors.take(12).forEach { v ->
            val url = v.fullLogoUrl
            if (url.isBlank()) return@forEach
            val request = ImageRequest.Builder(app)
                .data(url)
                .size(Size(160, 160))
                .precision(Precision.INEXACT)
                .allowRgb565(true)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.ENABLED)
                .build()
            loader.enqueue(request)
        }
    }

    private fun prefetchSportsbookProviderLogos(providers: List<SportsbookProvider>) {
        if (providers.isEmpty()) return
        val app = getApplication<Application>()
        val loader = Coil.imageLoader(app)
        // Same cap of 12 as vendor logos, and these requests are not tracked either.
        providers.take(12).forEach { provider ->
            val url = provider.resolvedLogoUrl
            if (url.isNullOrBlank()) return@forEach
            val request = ImageRequest.Builder(app)
                .data(url)
                .size(Size(220, 80))
                .precision(Precision.INEXACT)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.ENABLED)
                .build()
            loader.enqueue(request)
        }
    }

    private fun collectUnifiedCatalog(
        home: CasinoHomeData? = _casinoHomeData.value,
        fullLobby: List<CasinoGame> = _fullLobbyGames.value,
    ): List<CasinoGame> {
        // Insertion order follows the merge order below: home sections, then the full lobby, then
        // dynamic games. The extra 64 slots leave room for home-section games.
        val map = LinkedHashMap<String, CasinoGame>(fullLobby.size + dynamicCatalogGames.size + 64)

        fun upsert(g: CasinoGame) {
            // Games without a cover image are dropped entirely.
            if (!g.hasCoverImage) return
            val existing = map[g.id]
            // The first copy of an id wins, unless it lacks rawImageUrl and the newcomer has one.
            // For example, a home copy with a blank URL is replaced by a lobby copy that has a
            // URL, keeping the home copy's position in the map.
            if (existing != null) {
                if (!existing.rawImageUrl.isNullOrBlank()) return
                if (g.rawImageUrl.isNullOrBlank()) return
            }
            map[g.id] = g
        }

        home?.sections?.values?.forEach { column -> column.games.forEach(::upsert) }
        fullLobby.forEach(::upsert)
        dynamicCatalogGames.values.forEach(::upsert)
        return map.values.toList()
    }

    internal fun rebuildHomeSections(prefetchTopVisible: Boolean = false) {
        // Cancellation is cooperative, so an older computation may still be running. Its smaller
        // sequence number is what distinguishes it from this run.
        homeSectionsJob?.cancel()
        val mySeq = homeSectionsSeq.incrementAndGet()
        homeSectionsJob = viewModelScope.launch(Dispatchers.Default) {
            computeAndApplyHomeSections(mySeq, prefetchTopVisible)
        }
    }

    /*
     * Builds the casino home screen's section lists (ordered providers, then hot, slots, crash, live,
     * fishing and cards games) from several state flows holding home data, lobby games, vendors and
     * the selected provider. A rebuild cancels the held job, takes a new sequence number and computes
     * on the default dispatcher. Its result is applied only if that number is still current, so the
     * latest rebuild always wins. Unfiltered results that contain games are hashed and written to the
     * catalog cache on the IO dispatcher, and a write is skipped when its hash matches the previous
     * one.
     */

    /** Recomputes the home sections on the default dispatcher, superseding any rebuild in flight. */
    private suspend fun rebuildHomeSectionsNow(prefetchTopVisible: Boolean) {
        homeSectionsJob?.cancel()
        // The counter is incremented before computing starts, which makes every older computation
        // stale, because each run compares its own number with the counter before writing
        // anything.
        val mySeq = homeSectionsSeq.incrementAndGet()
        withContext(Dispatchers.Default) {
            computeAndApplyHomeSections(mySeq, prefetchTopVisible)
        }
    }

    /**
     * Each input flow is read once at the start, so the whole computation works from one snapshot
     * even if the flows change while it runs.
     */
    private fun computeAndApplyHomeSections(mySeq: Long, prefetchTopVisible: Boolean) {
        val homeSnapshot = _casinoHomeData.value
        val providerHomeSnapshot = _activeProviderHomeData.value
        val selectedProviderSnapshot = _selectedHomeVendor.value
        val providerDirectSnapshot = _homeProviderDirectGames.value
        val fullLobbySnapshot = _fullLobbyGames.value
        val vendorsSnapshot = _activeVendors.value
        val fallbackGames = _casinoGames.value

        val unified = collectUnifiedCatalog(homeSnapshot, fullLobbySnapshot)
        // This check comes before _allCatalogGames is written, so a superseded run writes nothing
        // at all.
        if (mySeq != homeSectionsSeq.get()) return
        if (unified.isNotEmpty()) {
            _allCatalogGames.value = unified
        }
        // When the merged catalog is empty, the plain game list is used instead, so sections can
        // still be built from it.
        val effectivePool = if (unified.isNotEmpty()) unified else fallbackGames

        // For example, "All" or "" counts as unfiltered and selects the general home data, while
        // any other code selects the provider's home data.
        val isProviderFiltered = !(selectedProviderSnapshot.equals("ALL", ignoreCase = true) ||
            selectedProviderSnapshot.isBlank())
        val activeHome = if (isProviderFiltered) providerHomeSnapshot else homeSnapshot

        val sectionPool: List<CasinoGame> = if (isProviderFiltered) {
            // The map is keyed by game id and keeps first-insertion order, so provider home
            // sections come first, then direct provider games, then matching pool games.
            // Re-putting an existing key keeps its position, so a later source can only fill in a
            // missing image.
            val combined = LinkedHashMap<String, CasinoGame>()

            // Only games with a cover image are kept; an entry that already has an image URL is never replaced
            fun upsert(g: CasinoGame) {
                if (!g.hasCoverImage) return
                val existing = combined[g.id]
                if (existing != null) {
                    if (!existing.rawImageUrl.isNullOrBlank()) return
                    if (g.rawImageUrl.isNullOrBlank()) return
                }
                combined[g.id] = g
            }

            providerHomeSnapshot?.sections?.values?.forEach { section ->
                section.games.forEach { upsert(it) }
            }
            providerDirectSnapshot.forEach { upsert(it) }
            // Pool games are kept only when ProviderUtils.matchesVendor accepts their provider and
            // vendor code for the current selection.
            effectivePool
                .filter { ProviderUtils.matchesVendor(it.provider, it.vendorCode, selectedProviderSnapshot) }
                .forEach { upsert(it) }
            combined.values.toList()
        } else {
            effectivePool
        }

        val orderedProviders = HomeCatalogUtils.buildOrderedProviders(vendorsSnapshot)
        val hotGames = HomeCatalogUtils.buildHotGames(
            sectionPool,
            activeHome?.sections?.get("hot")?.games.orEmpty()
        )
        val slotsGames = HomeCatalogUtils.buildSlotsGames(
            sectionPool,
            activeHome?.sections?.get("slots")?.games.orEmpty(),
            9
        )
        val crashGames = HomeCatalogUtils.buildCrashGames(
            sectionPool,
            activeHome?.sections?.get("crash")?.games.orEmpty(),
            9
        )
        val liveCasinoGames = HomeCatalogUtils.buildLiveCasinoGames(
            sectionPool,
            activeHome?.sections?.get("live")?.games.orEmpty(),
            9
        )
        val fishingGames = HomeCatalogUtils.buildFishingGames(
            sectionPool,
            activeHome?.sections?.get("fishing")?.games.orEmpty(),
            9
        )
        val cardsTableGames = HomeCatalogUtils.buildCardsTableGames(
            sectionPool,
            activeHome?.sections?.get("cards")?.games.orEmpty(),
            9
        )
        val sections = HomeSectionsUiState(
            orderedProviders, hotGames, slotsGames, crashGames, liveCasinoGames, fishingGames, cardsTableGames
        )
        // A second staleness check runs after the section builds, so a superseded run never
        // overwrites sections from a newer run.
        if (mySeq != homeSectionsSeq.get()) return

        // An unfiltered rebuild that came back empty keeps the games already on screen
        val current = _homeSections.value
        val finalSections = if (!isProviderFiltered && !sections.hasAnyGames() && current.hasAnyGames()) {
            // Only the provider list is taken from the new result, and even that falls back to the
            // current providers when it is empty.
            current.copy(orderedProviders = sections.orderedProviders.ifEmpty { current.orderedProviders })
        } else {
            sections
        }
        _homeSections.value = finalSections
        if (prefetchTopVisible) {
            prefetchTopHomeImages(finalSections)
        }
        // This tests the freshly built sections, not finalSections, so kept-over games are never
        // persisted, and provider-filtered views are never persisted either.
        if (!isProviderFiltered && sections.hasAnyGames()) {
            persistHomeSnapshot(sections)
        }
    }

    /**
     * The hash depends on order. It starts at 17, and for each game it multiplies by 31 and adds
     * the id hash plus the image URL hash, with 0 for a null URL. For example, one game whose id
     * hashes to 5 and has no image gives 17*31+5 = 532. Provider codes are then folded in the same
     * way, and Int overflow wraps.
     */
    private fun snapshotKey(s: HomeSectionsUiState): Int {
        var h = 17
        listOf(
            s.hotGames, s.slotsGames, s.crashGames, s.liveCasinoGames, s.fishingGames, s.cardsTableGames
        ).forEach { list ->
            list.forEach { game ->
                h = h * 31 + game.id.hashCode() + (game.rawImageUrl?.hashCode() ?: 0)
            }
        }
        s.orderedProviders.forEach { vendor ->
            h = h * 31 + vendor.code.hashCode()
        }
        return h
    }

    private fun persistHomeSnapshot(s: HomeSectionsUiState) {
        val key = snapshotKey(s)
        // The key is recorded before launching, so a repeat call with the same content is skipped
        // even while the first write is still running.
        if (key == lastSavedSnapshotKey) return
        lastSavedSnapshotKey = key
        // The write runs in viewModelScope and is cancelled if the view model is cleared before it
        // finishes.
        viewModelScope.launch(Dispatchers.IO) {
            catalogCache.saveHomeSnapshot(
                HomeSnapshot(
                    s.orderedProviders,
                    s.hotGames,
                    s.slotsGames,
                    s.crashGames,
                    s.liveCasinoGames,
                    s.fishingGames,
                    s.cardsTableGames
                )
            )
        }
    }

    /*
     * Builds the casino game grid and manages launching and closing a game. filterGames copies the
     * current filter state and source lists on the calling thread, then picks and narrows a game list
     * on a background coroutine and publishes it to _casinoGames. A sequence counter and the stored
     * filterJob make sure only the newest filter run writes its result. launchGame allows one launch
     * at a time through _launchingGameTitle and publishes the URL in _activeGameUrl, which closeGame
     * clears.
     */

    fun filterGames(prefetchFiltered: Boolean = true) {
        if (prefetchFiltered) cancelActiveImagePrefetches()
        filterJob?.cancel()
        // Each call takes a new sequence number; a run whose number no longer matches the counter
        // was replaced by a newer call and must not publish.
        val mySeq = casinoFilterSeq.incrementAndGet()
        // The state flows are read here, before the coroutine starts, so one run works on a single
        // consistent snapshot even if the filters change while it runs.
        val home = _casinoHomeData.value
        val fullLobby = _fullLobbyGames.value
        val remoteScopedGames = _activeRemoteCasinoGames.value
        val currentGames = _casinoGames.value
        val cat = _selectedCategory.value.lowercase()
        val vendor = _selectedVendor.value
        val query = _searchQuery.value.trim().lowercase()
        val hasVendorFilter = vendor != "ALL" && vendor.isNotBlank()
        val hasQueryFilter = query.isNotBlank()

        filterJob = viewModelScope.launch(Dispatchers.Default) {
            val unifiedCatalog = collectUnifiedCatalog(home, fullLobby)
            // Checked after the catalog merge, because cancelling the job does not stop that call
            // from returning a result.
            if (!isActive || mySeq != casinoFilterSeq.get()) {
                return@launch
            }
            // An empty merge result leaves the last known catalog in place rather than erasing it.
            if (unifiedCatalog.isNotEmpty()) {
                _allCatalogGames.value = unifiedCatalog
            }

            val filtered = when {
                // While a remote vendor scope is active, the grid stays scoped to it
                // whatever category is selected; only the search query narrows it.
                !remoteScopedGames.isNullOrEmpty() -> {
                    if (!hasQueryFilter) {
                        remoteScopedGames
                    } else {
                        remoteScopedGames.filter { game ->
                            game.title.lowercase().contains(query) ||
                            game.provider?.lowercase()?.contains(query) == true ||
                            game.vendorCode?.lowercase()?.contains(query) == true
                        }
                    }
                }
                !hasVendorFilter && !hasQueryFilter -> {
                    if (home == null || home.sections.isEmpty()) {
                        if (fullLobby.isNotEmpty()) {
                            if (cat == "hot" || cat == "all") {
                                fullLobby
                            } else {
                                val filteredLobby = fullLobby.filter { it.category?.equals(cat, ignoreCase = true) == true }
                                // If no lobby game has the selected category, the full lobby is
                                // shown instead of an empty grid.
                                if (filteredLobby.isEmpty()) fullLobby else filteredLobby
                            }
                        } else {
                            currentGames
                        }
                    } else {
                        // Section lookup falls back in order: for cat "slots" with no "slots"
                        // section it uses "hot", then the first section; an empty section falls
                        // back to the unified catalog.
                        val selectedSection = home.sections[cat]
                            ?: home.sections["hot"]
                            ?: home.sections.values.firstOrNull()
                        val sectionGames = selectedSection?.games ?: emptyList()
                        sectionGames.ifEmpty { unifiedCatalog }
                    }
                }
                else -> {
                    // A vendor or query filter works on the whole catalog, not just the selected
                    // category's section.
                    val source = if (unifiedCatalog.isNotEmpty()) unifiedCatalog else currentGames

                    source.filter { game ->
                        val matchesVendor = !hasVendorFilter ||
                            ProviderUtils.matchesVendor(game.provider, game.vendorCode, vendor)

                        val matchesQuery = !hasQueryFilter ||
                            game.title.lowercase().contains(query) ||
                            game.provider?.lowercase()?.contains(query) == true ||
                            game.vendorCode?.lowercase()?.contains(query) == true

                        matchesVendor && matchesQuery
                    }
                }
            }
            val prioritized = prioritizeGames(filtered)
            // A second check after prioritizing, so a run replaced during filtering does not
            // overwrite a newer result.
            if (!isActive || mySeq != casinoFilterSeq.get()) {
                return@launch
            }
            _casinoGames.value = prioritized
            if (prefetchFiltered && prioritized.isNotEmpty()) {
                prefetchGameImages(prioritized, 12)
            }
        }
    }

    /**
     * Drops games without a cover image, then moves up to four named games to the front in fixed
     * order. Fortune Gems matches by substring, so the first title containing it is chosen.
     * Example: [Fortune Gems 2, X, Super Ace] gives [Super Ace, Fortune Gems 2, X].
     */
    internal fun prioritizeGames(games: List<CasinoGame>): List<CasinoGame> {
        val validGames = games.filter { it.hasCoverImage }
        val superAce = validGames.find { it.title.equals("Super Ace", ignoreCase = true) }
        val wildAce = validGames.find { it.title.equals("Wild Ace", ignoreCase = true) }
        val goldenEmpire = validGames.find { it.title.equals("Golden Empire", ignoreCase = true) }
        val fortuneGems = validGames.find { it.title.contains("Fortune Gems", ignoreCase = true) }

        val priorityGames = listOfNotNull(superAce, wildAce, goldenEmpire, fortuneGems)
        val priorityIds = priorityGames.map { it.id }.toHashSet()
        val remaining = validGames.filter { !priorityIds.contains(it.id) }

        return priorityGames + remaining
    }
    @Throws(ApiException::class)
    suspend fun launchGame(game: CasinoGame): String {
        // Ignore a launch while another one is still in progress.
        if (_launchingGameTitle.value != null) return _activeGameUrl.value ?: ""
        // Cancel background image prefetches while the game page is loading.
        cancelActiveImagePrefetches()
        // The finally block always clears this title, even when the request throws, so a failed
        // launch does not block later ones.
        _launchingGameTitle.value = game.title
        try {
            // Session cookies are copied into the WebView before the launch request, so the game
            // page loads with the same session.
            syncWebViewSessionCookies(sessionManager.getSessionCookie())
            val url = repository.launchCasinoGame(
                gameId = game.id,
                vendorCode = game.vendorCode.orEmpty(),
                gameCode = game.gameCode.orEmpty(),
                provider = game.provider.orEmpty(),
                gameTitle = game.title
            )
            // Runs in the background so it does not delay publishing the URL.
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    gameUrlHostCheck(url)
                } catch (_: Exception) { }
            }
            // Reached only when the request succeeds; an ApiException passes to the caller and
            // leaves the active URL unchanged.
            _activeGameUrl.value = url
            return url
        } finally {
            _launchingGameTitle.value = null
        }
    }

    /**
     * Clearing the URL closes the game; the balance is then refreshed because play may have
     * changed it.
     */
    fun closeGame() {
        _activeGameUrl.value = null
        refreshBalance()
        engagement.onGameClosed()
    }

    /*
     * Holds sportsbook, payment and turnover state for the UI as state flows, each filled by a
     * coroutine that calls the shared repository. Load methods launch in viewModelScope, replace their
     * flow's value on success and keep the previous value on failure. The launch methods copy the
     * stored session cookie into the WebView before asking the repository for a launch URL. One
     * SessionManager instance is shared by the repository and every cookie sync, so both use the same
     * stored session.
     */

    fun loadSportsbookProviders() {
        viewModelScope.launch(Dispatchers.IO) {
            // Only show the loading state when there is nothing to display yet.
            if (_sportsbookProviders.value.isEmpty()) {
                _isSportsbookProvidersLoading.value = true
            }
            try {
                val catalog = repository.getSportsbookProviders()
                // An empty result is ignored, so the list already shown and the cache keep their
                // previous contents.
                if (catalog.isNotEmpty()) {
                    _sportsbookProviders.value = catalog
                    catalogCache.saveSportsbookProviders(catalog)
                    prefetchSportsbookProviderLogos(catalog)
                }
            } catch (_: Exception) {
            } finally {
                // Runs on success, failure and cancellation alike, so the loading flag never stays
                // true after a fetch ends.
                _isSportsbookProvidersLoading.value = false
            }
        }
    }

    suspend fun launchDefaultSportsbook(): String {
        // The cookie is synced first so the page opened from the returned URL carries the current
        // session.
        syncWebViewSessionCookies(sessionManager.getSessionCookie())
        return repository.launchSportsbook()
    }

    suspend fun launchSportsbookProvider(provider: SportsbookProvider): String {
        syncWebViewSessionCookies(sessionManager.getSessionCookie())
        val launchUrl = repository.launchSportsbookProvider(provider)
        // A second sync runs in the background after the URL is obtained, with the lookup of the
        // URL's host; runCatching drops any failure, and the URL is returned without waiting for it.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { syncWebViewSessionCookies(sessionManager.getSessionCookie()) }
            sportsbookUrlHostCheck(launchUrl)
        }
        return launchUrl
    }

    fun loadSportsbookData() {
        viewModelScope.launch {
            try {
                val res = repository.getSportsbookData()
                // Null lists in the response become empty lists rather than leaving the old values
                // in place.
                _sportsEvents.value = res.events ?: emptyList()
                _myBets.value = res.recentBets ?: emptyList()
            } catch (e: Exception) {
                // Keep the previous data on failure.
            }
        }
    }

    /**
     * Repository exceptions reach the caller, and then no haptic, toast or reload happens.
     */
    suspend fun placeQuickBet(eventId: String, selection: String, stake: Double, odds: Double): QuickBetResult {
        val res = repository.placeQuickBet(eventId, selection, stake, odds)
        triggerHaptic()
        showToast("Bet placed successfully!")
        // Starts a new coroutine without waiting, so the result returns before the bet list is
        // refreshed.
        loadSportsbookData()
        return res
    }

    // Payments
    fun loadPaymentChannels() {
        viewModelScope.launch {
            try {
                val res = repository.getPaymentChannels()
                _paymentChannels.value = res
            } catch (e: Exception) {
                // Keep the previous data on failure.
            }
        }
    }

    fun loadFundingRequests() {
        viewModelScope.launch {
            try {
                val res = repository.getFundingRequests()
                _fundingRequests.value = res
            } catch (e: Exception) {
                // Keep the previous data on failure.
            }
        }
    }

    /**
     * The turnover flow stays null until the first successful load.
     */
    fun loadTurnoverStatus() {
        viewModelScope.launch {
            try {
                val res = repository.getTurnoverStatus()
                _turnoverStatus.value = res
            } catch (e: Exception) {
                // Keep the previous data on failure.
            }
        }
    }


    /*
     * Runs the wallet funding flows for the UI: gateway deposits, gateway payouts, manual deposit
     * requests and the transaction ledger, all through one repository. Checkout is a single nullable
     * URL. A gateway deposit or openCheckoutUrl sets it, and closeCheckout or
     * onDepositCompleteDetected clears it before refreshing data. Each money action gives haptic and
     * sound feedback, shows a toast, then reloads funding, turnover and balance data.
     */

    fun loadLedger() {
        viewModelScope.launch {
            // With no signed-in user the launch returns and the ledger keeps its current list.
            val u = user.value ?: return@launch
            try {
                val entries = repository.getLedger(u.id)
                _ledgerEntries.value = entries
            } catch (e: Exception) {
                // Keep the existing entries on failure
            }
        }
    }

    /**
     * Repository errors reach the caller before any haptic or checkout change, so a failed deposit
     * leaves the active checkout as it was.
     */
    @Throws(ApiException::class)
    suspend fun initiateGatewayDeposit(amount: Double, method: String, bonusOfferId: String? = null): GatewayDepositResponse {
        val res = repository.createGatewayDeposit(amount, method, bonusOfferId)
        triggerLightHaptic()
    
        // If we have a redirect URL, make it the active checkout
        res.redirectUrl?.let { _activeCheckoutUrl.value = it }
    
        return res
    }

    fun openCheckoutUrl(url: String) {
        _activeCheckoutUrl.value = url
    }

    /**
     * Passing false only clears the URL, leaving any refresh to the caller.
     */
    fun closeCheckout(refreshImmediately: Boolean = true) {
        _activeCheckoutUrl.value = null
        if (refreshImmediately) {
            refreshAllUserData()
        }
    }

    fun onDepositCompleteDetected() {
        _activeCheckoutUrl.value = null
        triggerHaptic()
        sfx.play(SoundFx.Cue.DEPOSIT)
    
        // Codes such as "bn", "BN" or "bn-BD" all select the Bangla text.
        val isBangla = language.value.lowercase().startsWith("bn")
        val msg = if (isBangla) "\u09a1\u09bf\u09aa\u09cb\u099c\u09bf\u099f \u09b8\u09ab\u09b2 \u09b9\u09df\u09c7\u099b\u09c7! \u09ac\u09cd\u09af\u09be\u09b2\u09c7\u09a8\u09cd\u09b8 \u0986\u09aa\u09a1\u09c7\u099f \u0995\u09b0\u09be \u09b9\u099a\u09cd\u099b\u09c7..." else "Deposit complete! Updating your wallet balance..."
        showToast(msg, isError = false)
    
        // Refresh the profile and funding data in staggered passes
        viewModelScope.launch {
            // The passes run at once, 1.2 s later and 3 s after detection, so a balance the backend
            // posts late is still picked up; the ledger loads only in the last pass.
            repository.fetchProfile()
            loadTurnoverStatus()
            loadFundingRequests()
            delay(1200)
            repository.fetchProfile()
            loadTurnoverStatus()
            delay(1800)
            repository.fetchProfile()
            loadFundingRequests()
            loadLedger() // Also fetch the ledger transactions
        }
    }

    @Throws(ApiException::class)
    suspend fun submitGatewayPayout(amount: Double, method: String, accountNumber: String, accountName: String?): GatewayPayoutResponse {
        // If this throws, no toast, sound or refresh happens.
        val res = repository.createGatewayPayout(amount, method, accountNumber, accountName.orEmpty())
        triggerHaptic()
        sfx.play(SoundFx.Cue.WITHDRAW)

        // Prefer the gateway's message, else a localized default
        showToast(res.message?.takeIf { it.isNotBlank() } ?: run {
            // A blank gateway message counts as absent, so "" falls through to this default.
            val isBangla = language.value.lowercase().startsWith("bn")
            if (isBangla) "\u0989\u09a4\u09cd\u09a4\u09cb\u09b2\u09a8 \u0985\u09a8\u09c1\u09b0\u09cb\u09a7 \u09b8\u09ab\u09b2\u09ad\u09be\u09ac\u09c7 \u0997\u09c3\u09b9\u09c0\u09a4 \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964" else "Withdrawal request accepted!"
        }, isError = false)
        loadFundingRequests()
        loadTurnoverStatus()
        refreshBalance()
        return res
    }

    @Throws(ApiException::class)
    suspend fun submitDeposit(req: CreateDepositRequest): FundingRequest {
        val result = repository.createDepositRequest(req)
        triggerHaptic()
        sfx.play(SoundFx.Cue.DEPOSIT)
        showToast("Deposit request submitted successfully!")
        loadFundingRequests()

        // Simulation: If not using live API, auto-approve after 4 seconds
        if (!repository.isLiveApiActive) {
            viewModelScope.launch {
                delay(4000)
                repository.simulateDepositApproval(result.id, req.amount)
                triggerHaptic()
                sfx.play(SoundFx.Cue.DEPOSIT)
                // toInt drops the fraction, so a 499.75 deposit shows as ৳499.
                showToast("Deposit of ৳${req.amount.toInt()} approved by agent!", isError = false)
                refreshBalance()
                loadFundingRequests()
                loadLedger() // reflect the deposit entry in the ledger
            }
        }
        return result
    }

    fun triggerTestAlreadyLoggedIn() {
        // Fills the dialog state with fixed sample values, its timestamp five minutes (300000 ms)
        // before now, so the dialog can appear without a real login conflict.
        _alreadyLoggedInState.value = AlreadyLoggedInState(
            true,
            "This account is currently logged in on another device (IP 192.168.1.105). Do you want to log out the other device and continue signing in here?",
            "192.168.1.105",
            System.currentTimeMillis() - 300000,
            "testuser",
            "test_password",
            "+880"
        )
    }

    /*
     * Holds screen state for saved cards and security status, and wraps repository calls for
     * withdrawals, passwords, cards and OTPs. The suspend actions call the repository first and only
     * then give haptic, sound and toast feedback and refresh related data. So a thrown error reaches
     * the caller and skips all of that feedback. The load functions instead run in viewModelScope,
     * publish results into private MutableStateFlows exposed as read-only StateFlows, and handle their
     * own errors.
     */

    /**
     * Submit a new withdrawal request.
     */
    suspend fun submitWithdrawal(req: CreateWithdrawalRequest): FundingRequest {
        // If createWithdrawalRequest throws, nothing below runs: there is no feedback and no
        // reload of funding requests or balance.
        val created = repository.createWithdrawalRequest(req)
        triggerHaptic()
        sfx.play(SoundFx.Cue.WITHDRAW)
        showToast("Withdrawal request submitted!")
        loadFundingRequests()
        refreshBalance()
        return created
    }

    /**
     * Change account password.
     */
    suspend fun changePassword(current: String, newPass: String) {
        repository.changePassword(current, newPass)
        triggerHaptic()
        showToast("Password updated successfully.")
    }

    // Saved Cards
    fun loadSavedCards() {
        // Returns at once, so callers cannot await the result; the fetch runs in viewModelScope
        // and is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            _isCardsLoading.value = true
            try {
                _savedCards.value = repository.getSavedCards()
            } catch (e: ApiException) {
                // A 401 is passed over without a toast, while any other ApiException shows its
                // errorMessage; on every failure the card list keeps its previous value.
                if (e.statusCode != 401) {
                    showToast(e.errorMessage, isError = true)
                }
            } catch (e: Exception) {
                // Other failures are ignored silently
            } finally {
                // Runs in finally, so the loading flag is reset after success, failure or
                // cancellation alike.
                _isCardsLoading.value = false
            }
        }
    }

    suspend fun addSavedCard(methodType: String, accountNumber: String, nickname: String) {
        val msg = repository.addSavedCard(methodType, accountNumber, nickname)
        triggerHaptic()
        showToast(msg, false)
        loadSavedCards()
    }

    suspend fun deleteSavedCard(id: String) {
        val msg = repository.deleteSavedCard(id)
        triggerLightHaptic()
        showToast(msg, false)
        // Removes the card locally so the list updates before the reload launched next finishes;
        // for example, deleting id "b" from cards a, b, c shows a, c at once.
        _savedCards.value = _savedCards.value.filter { it.id != id }
        loadSavedCards()
    }

    // Security Status
    fun loadSecurityStatus() {
        viewModelScope.launch {
            _isSecurityLoading.value = true
            try {
                // Uses the same error policy as loadSavedCards, so on failure the status keeps its
                // previous value, which starts as null.
                _securityStatus.value = repository.getSecurityStatus()
            } catch (e: ApiException) {
                if (e.statusCode != 401) {
                    showToast(e.errorMessage, isError = true)
                }
            } catch (e: Exception) {
                // Other failures are ignored silently
            } finally {
                _isSecurityLoading.value = false
            }
        }
    }

    suspend fun sendSecurityOtp(phone: String): SecurityActionResponse {
        val res = repository.sendSecurityOtp(phone)
        triggerLightHaptic()
        val message = res.message
        // Shows a toast only when the server message is non-null and non-blank; the full response
        // is returned either way.
        if (!message.isNullOrBlank()) {
            showToast(message, false)
        }
        return res
    }

    /*
     * Backs the app's main screens: it exposes the session's player, handles enabling and disabling
     * three-factor security, and runs the live support chat. Support state is held in private mutable
     * flows. openLiveSupport marks the screen open, fetches the thread once, then starts a loop that
     * re-fetches it silently at a fixed interval. Polling runs only while the support screen is open
     * and the app is in the foreground, and closeLiveSupport cancels it. Each security action calls
     * the repository, updates the cached status, then reloads the status.
     */

    /**
     * The follow-up steps run only after the repository call returns; if that call throws, none of
     * them run. Returned data replaces the cached status before the reload.
     */
    suspend fun verifyAndEnable3fa(phone: String, code: String): SecurityActionResponse = repository.verifyAndEnable3fa(phone = phone, code = code).also { response ->
        triggerHaptic()
        response.data?.let { _securityStatus.value = it }
        response.message?.takeIf { it.isNotBlank() }?.let { showToast(it, false) }
        loadSecurityStatus()
    }

    suspend fun disable3fa(password: String): SecurityActionResponse = repository.disable3fa(password = password).also { response ->
        triggerHaptic()
        // Marks the status disabled right away, creating a status if none is cached yet;
        // loadSecurityStatus then replaces it.
        _securityStatus.value = _securityStatus.value?.copy(threeFactorAuthEnabled = false) ?: SecurityStatus(threeFactorAuthEnabled = false)
        response.message?.takeIf { it.isNotBlank() }?.let { showToast(it, false) }
        loadSecurityStatus()
    }

    fun openLiveSupport(initialCategory: String? = null) {
        if (!initialCategory.isNullOrBlank()) {
            _supportSelectedCategory.value = initialCategory
        }
        isSupportScreenOpen = true
        // The user is now viewing the thread, so the unread count is cleared, and refreshes keep
        // it at zero while the screen stays open.
        _supportUnreadCount.value = 0
        viewModelScope.launch {
            refreshSupportThread(silent = false)
            startSupportPolling()
        }
    }

    fun closeLiveSupport() {
        isSupportScreenOpen = false
        // The loop also rechecks isSupportScreenOpen, so a wake-up already in progress skips its
        // refresh.
        supportPollingJob?.cancel()
        supportPollingJob = null
    }

    fun setSupportCategory(categoryId: String) {
        _supportSelectedCategory.value = categoryId
    }

    fun saveGuestSupportPhone(phone: String) {
        sessionManager.saveGuestSupportPhone(phone)
    }

    fun getSupportIdentityLabel(): String {
        val loggedInUsername = user.value?.username
        if (!loggedInUsername.isNullOrBlank()) return loggedInUsername
        val guestId = sessionManager.getOrCreateGuestSupportId()
        return SupportCatalog.guestDisplayName(guestId)
    }

    /**
     * Background polls pass silent so they never show the spinner or set an error. A successful
     * poll still clears any earlier error. The spinner shows only when no messages are held yet.
     */
    suspend fun refreshSupportThread(silent: Boolean = false) {
        if (!silent && _supportMessages.value.isEmpty()) {
            _isSupportLoading.value = true
        }
        try {
            val thread = repository.getSupportThread()
            _supportTicket.value = thread.ticket
            // Locally added messages are merged with the server list rather than overwritten by
            // it.
            _supportMessages.value = SupportCatalog.mergeOptimisticAndServerMessages(
                optimistic = _supportMessages.value,
                server = thread.messages,
            )
            _supportUnreadCount.value = if (isSupportScreenOpen) 0 else SupportCatalog.computeUnreadCount(thread)
            _supportError.value = null
        } catch (e: ApiException) {
            if (!silent) {
                _supportError.value = e.errorMessage
            }
        } catch (e: Exception) {
            if (!silent) {
                _supportError.value = "Unable to connect to 24/7 Support right now."
            }
        } finally {
            if (!silent) {
                _isSupportLoading.value = false
            }
        }
    }

    private fun startSupportPolling() {
        // Cancelling first ensures only one poller runs, even if support is opened twice.
        supportPollingJob?.cancel()
        if (!isSupportScreenOpen || !isAppForeground) return
        // The configured interval is floored at 1500 ms (1000 becomes 1500, 5000 stays 5000). If
        // no config value is set, 2800 ms is used.
        val interval = _appConfig.value?.support?.pollIntervalMs?.coerceAtLeast(1500L) ?: 2800L
        supportPollingJob = viewModelScope.launch {
            while (isActive && isSupportScreenOpen && isAppForeground) {
                // Waits before the first refresh, because openLiveSupport has just fetched the
                // thread.
                delay(interval)
                // The screen may have closed or the app gone to background while waiting
                if (isSupportScreenOpen && isAppForeground) {
                    refreshSupportThread(silent = true)
                }
            }
        }
    }

    /*
     * The view model keeps app config and support chat state in state flows and sends support messages
     * optimistically. A send first shows a local user message, plus any catalog auto-reply, then posts
     * to the repository in viewModelScope. On success the local entries are replaced with server data
     * and the thread is refreshed silently; on failure they are removed and a toast is shown.
     */

    fun sendSupportMessage(rawText: String, category: String, guestPhone: String?) {
        val text = rawText.trim()
        // Whitespace-only input returns here, before any state change, saved phone or network
        // call.
        if (text.isBlank()) return

        if (!guestPhone.isNullOrBlank()) {
            sessionManager.saveGuestSupportPhone(guestPhone)
        }

        // This is null until a ticket exists, so the first local messages carry a null ticketId.
        val ticketId = _supportTicket.value?.id
        val nowMs = System.currentTimeMillis()

        val optimisticUser = SupportMessage(
            id = "local_user_$nowMs",
            ticketId = ticketId,
            sender = "USER",
            senderName = getSupportIdentityLabel(),
            text = text
        )

        val autoReplyText = SupportCatalog.findAutoReply(
            category = category,
            text = text,
            supportConfig = _appConfig.value?.support
        )
        val optimisticAutoReply = autoReplyText?.let {
            SupportMessage(
                id = "local_autoreply_$nowMs",
                ticketId = ticketId,
                sender = "ADMIN",
                senderName = "WinBate সাপোর্ট এজেন্ট",
                text = it
            )
        }

        // These entries are added before the request so the chat shows them at once; listOfNotNull
        // adds nothing when no auto-reply matched.
        _supportMessages.value = _supportMessages.value + optimisticUser + listOfNotNull(optimisticAutoReply)
        triggerLightHaptic()

        // Current messages without the locally added optimistic entries
        fun withoutOptimistic(): List<SupportMessage> {
            // The filter reads the flow at call time and matches only the two local ids, so
            // messages added meanwhile survive the rollback or merge.
            return _supportMessages.value.filter { it.id != optimisticUser.id && it.id != optimisticAutoReply?.id }
        }

        viewModelScope.launch {
            _isSupportSending.value = true
            try {
                val response = repository.sendSupportMessage(category, text, guestPhone)
                response.ticket?.let { _supportTicket.value = it }

                val thread = response.messages
                // A non-empty server thread replaces the local entries wholesale through the
                // catalog merge.
                if (!thread.isNullOrEmpty()) {
                    _supportMessages.value = SupportCatalog.mergeOptimisticAndServerMessages(
                        optimistic = withoutOptimistic(),
                        server = thread
                    )
                } else {
                    // Each local entry is swapped for its server counterpart when one was
                    // returned; otherwise the pending local copy is kept as is.
                    val updated = _supportMessages.value.map { msg ->
                        when (msg.id) {
                            optimisticUser.id -> response.message ?: msg
                            optimisticAutoReply?.id -> response.autoReply ?: msg
                            else -> msg
                        }
                    }.toMutableList()
                    // The server auto-reply is appended only when none was shown locally and no
                    // message already has its id.
                    if (optimisticAutoReply == null && response.autoReply != null && updated.none { it.id == response.autoReply!!.id }) {
                        updated.add(response.autoReply!!)
                    }
                    _supportMessages.value = updated
                }

                refreshSupportThread(silent = true)
            } catch (e: ApiException) {
                // Both failure paths drop only the two local entries and keep the rest of the
                // thread.
                _supportMessages.value = withoutOptimistic()
                showToast(e.errorMessage, true)
            } catch (e: Exception) {
                _supportMessages.value = withoutOptimistic()
                showToast("মেসেজ পাঠানো যায়নি। আবার চেষ্টা করুন।", true)
            } finally {
                // The finally block clears the sending flag on success and on every caught error.
                _isSupportSending.value = false
            }
        }
    }

    fun toggleHideBalance() {
        viewModelScope.launch {
            // This writes the negation of the current hideBalance value.
            sessionManager.setHideBalance(!hideBalance.value)
        }
    }

    /**
     * Holds session-aware UI state: login status, toast events and the player targets list, whose
     * loads are filtered, cancellable and may run silently.
     */

    fun setLanguage(lang: String) {
        viewModelScope.launch {
            sessionManager.setLanguage(lang)
            // Runs only after the new language has been stored by the session manager.
            filterGames(prefetchFiltered = false)
        }
    }


    fun showToast(msg: String, isError: Boolean = false) {
        viewModelScope.launch {
            _toastEvent.emit(ToastMessage(message = msg, isError = isError))
        }
    }

    /**
     * Plays a 20 ms one-shot vibration, through the default VibratorManager vibrator on API 31+
     * and the older Vibrator service before that; any exception is swallowed so haptics can never
     * break the caller.
     */
    fun triggerLightHaptic() {
        try {
            val context = getApplication<Application>()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vibratorManager?.defaultVibrator?.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                vibrator?.vibrate(20)
            }
        } catch (_: Exception) {}
    }

    // A silent load keeps the loading flag and error message untouched.
    fun loadPlayerTargets(quickFilter: String = _targetsQuickFilter.value, silent: Boolean = false) {
        // When logged out, data and the loading flag are cleared and the stored filter and error
        // are left as they are.
        if (!sessionManager.isLoggedIn()) {
            _playerTargets.value = null
            _isPlayerTargetsLoading.value = false
            return
        }
        // For example, " Daily " becomes "daily" and a blank filter becomes "all".
        val cleanFilter = quickFilter.trim().lowercase().ifBlank { "all" }
        _targetsQuickFilter.value = cleanFilter
        // Cancelling first keeps an older, slower response from replacing the result of a newer
        // filter.
        playerTargetsJob?.cancel()
        if (!silent) {
            _isPlayerTargetsLoading.value = true
        }
        // The error is cleared on every load, silent or not.
        _playerTargetsError.value = null

        // The fetch runs on the IO dispatcher, and results are written straight into the state
        // flows from there.
        playerTargetsJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val targetsData = repository.getPlayerTargets(cleanFilter)
                _playerTargets.value = targetsData
                _playerTargetsError.value = null
            } catch (e: ApiException) {
                if (!silent) _playerTargetsError.value = e.errorMessage
            } catch (e: Exception) {
                // Non-API failures get a fixed fallback message in place of the exception text.
                if (!silent) _playerTargetsError.value = "মিশন ডেটা লোড করা যায়নি। পুনরায় চেষ্টা করুন।"
            } finally {
                // The flag is reset on every outcome, including cancellation and silent loads.
                _isPlayerTargetsLoading.value = false
            }
        }
    }

    fun setTargetsQuickFilter(quickFilter: String) {
        val cleanFilter = quickFilter.trim().lowercase().ifBlank { "all" }
        // Reloads only on a real change or when nothing is loaded yet; for example, " ALL " while
        // "all" data is shown does nothing.
        if (cleanFilter != _targetsQuickFilter.value || _playerTargets.value == null) {
            triggerLightHaptic()
            _targetsQuickFilter.value = cleanFilter
            // A reload over existing data is silent, so the current list stays without a spinner.
            loadPlayerTargets(quickFilter = cleanFilter, silent = _playerTargets.value != null)
        }
    }

    /*
     * Holds the main screen's session, sound and rewards-tab state, and runs the mission-claim flow.
     * claimMissionTarget refuses to start if a claim is already running or the user is logged out. It
     * then calls the repository on the IO dispatcher and patches the cached targets locally. After
     * that it plays a haptic and a sound, raises the celebration popup state and a toast, and starts a
     * silent reload. The haptic helpers choose the vibrator API by SDK level and swallow their own
     * failures. _claimingTargetId acts as the one-claim-at-a-time lock, and the finally block always
     * releases it.
     */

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
                    val updatedReady = current.ready.copy(missions = newClaimableCount)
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
                    ?: wallet.value?.cashBalance
                // A non-null value shows the popup; dismissClaimPopup hides it again by setting
                // null.
                _claimPopupState.value = MissionClaimPopupState(
                    missionTitle = displayTitle,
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
