/*
 * Holds the app's session-wide UI state in one Android ViewModel. From the Application it builds a
 * SessionManager, an ApiClient, a repository, a realtime event service and a local catalog cache.
 * It exposes each piece of state to screens as a read-only StateFlow or SharedFlow backed by a
 * private mutable flow. The init block runs in a fixed order: it registers the connectivity
 * observer, copies the saved cookie into the WebView for a logged-in session, starts collectors
 * for auth expiry and realtime account events, loads cached catalog data, then bootstraps. Vendor
 * lists from config, API and home sources are kept in separate pools that share one lock.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.AccountEvent
import com.example.data.model.ActiveVendor
import com.example.data.model.AppConfig
import com.example.data.model.CasinoGame
import com.example.data.model.CasinoHomeData
import com.example.data.model.SportsbookEvent
import com.example.data.model.SportsbookProvider
import com.example.data.api.ApiClient
import com.example.data.realtime.RealtimeEventsService
import com.example.data.repository.EngagementPopupStore
import com.example.data.repository.LocalCatalogCache
import com.example.data.repository.SessionManager
import com.example.data.repository.WinBateRepository
import com.example.ui.components.syncWebViewSessionCookies
import com.example.ui.screens.system.OtaUpdateUiState
import com.example.util.HomeCatalogUtils
import com.example.util.SoundFx
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * AndroidViewModel supplies the Application context, so every helper below is built from it rather
 * than from an Activity. Everything launched in viewModelScope is cancelled when the ViewModel is
 * cleared.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Kotlin initializes properties in declaration order, so this must stay first. ApiClient, the
     * repository, the realtime service and the engagement coordinator all read sessionManager
     * while they are being constructed.
     */
    private val sessionManager = SessionManager(application)
    val apiClient = ApiClient(sessionManager)
    private val repository = WinBateRepository(sessionManager, apiClient)
    /**
     * Reuses apiClient's Moshi instance, so realtime payloads are parsed with the same adapters as
     * REST responses.
     */
    val realtimeService = RealtimeEventsService(sessionManager, apiClient.moshi)

    /**
     * Shares the same Moshi instance, so cached catalog data is read and written with the same
     * adapters.
     */
    private val catalogCache = LocalCatalogCache(application, apiClient.moshi)

    /**
     * Stays null until a config has been received, so screens can tell "not loaded yet" apart from
     * a loaded config.
     */
    private val _appConfig = MutableStateFlow<AppConfig?>(null)
    val appConfig: StateFlow<AppConfig?> = _appConfig.asStateFlow()

    /**
     * Starts true so the first frame shows a loading state before bootstrap has finished.
     */
    private val _isConfigLoading = MutableStateFlow(true)
    val isConfigLoading: StateFlow<Boolean> = _isConfigLoading.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /**
     * Null means there is no error. A non-null value is the text to show.
     */
    private val _configError = MutableStateFlow<String?>(null)
    val configError: StateFlow<String?> = _configError.asStateFlow()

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

    private val _showAgeGate = MutableStateFlow(false)
    val showAgeGate: StateFlow<Boolean> = _showAgeGate.asStateFlow()

    /**
     * These five flows come straight from SessionManager, not from local copies. A login, wallet
     * change or language change made through SessionManager reaches these collectors without any
     * call here.
     */
    val user = sessionManager.getUserState()
    val wallet = sessionManager.getWalletState()
    val hideBalance = sessionManager.getHideBalanceState()
    val language = sessionManager.getLanguageState()
    val isLoggedIn = sessionManager.isLoggedInState()

    /**
     * Starts from the default AlreadyLoggedInState instance, so collectors always get a non-null
     * value.
     */
    private val _alreadyLoggedInState = MutableStateFlow(AlreadyLoggedInState())
    val alreadyLoggedInState: StateFlow<AlreadyLoggedInState> = _alreadyLoggedInState.asStateFlow()

    /**
     * Created with no replay and no extra buffer. An emit with no active collector is lost, and an
     * emit with collectors suspends until each one has taken the value.
     */
    private val _toastEvent = MutableSharedFlow<ToastMessage>()
    val toastEvent: SharedFlow<ToastMessage> = _toastEvent.asSharedFlow()

    private val _activeGameUrl = MutableStateFlow<String?>(null)
    val activeGameUrl: StateFlow<String?> = _activeGameUrl.asStateFlow()

    private val _launchingGameTitle = MutableStateFlow<String?>(null)
    val launchingGameTitle: StateFlow<String?> = _launchingGameTitle.asStateFlow()

    private val _casinoHomeData = MutableStateFlow<CasinoHomeData?>(null)
    val casinoHomeData: StateFlow<CasinoHomeData?> = _casinoHomeData.asStateFlow()

    // Cache for games
    private val _fullLobbyGames: MutableStateFlow<List<CasinoGame>> = MutableStateFlow(emptyList())

    /**
     * Backs allCatalogGames and is kept apart from the search and per-category lists below, so
     * filtering one list does not overwrite another.
     */
    private val _allCatalogGames: MutableStateFlow<List<CasinoGame>> = MutableStateFlow(emptyList())
    val allCatalogGames: StateFlow<List<CasinoGame>> = _allCatalogGames.asStateFlow()

    val favoriteGameIds: StateFlow<Set<String>> = sessionManager.getFavoriteGameIds()

    // Remote-search results for the search page, kept separate from allCatalogGames.
    private val _homeSearchRemoteResults = MutableStateFlow<List<CasinoGame>>(emptyList())
    val homeSearchRemoteResults: StateFlow<List<CasinoGame>> = _homeSearchRemoteResults.asStateFlow()

    // Games for the current category/vendor.
    private val _casinoGames = MutableStateFlow<List<CasinoGame>>(emptyList())
    val casinoGames: StateFlow<List<CasinoGame>> = _casinoGames.asStateFlow()

    // Built-in vendor list for the chips row, used until other vendor data arrives.
    private val defaultVendors = listOf(
        ActiveVendor(code = "Jili",         label = "JILI",         count = 265),
        ActiveVendor(code = "PG Soft",      label = "PG Soft",      count = 150),
        ActiveVendor(code = "FastSpin",     label = "FastSpin",     count = 120),
        ActiveVendor(code = "YellowBat",    label = "Yellow Bat",   count = 95),
        ActiveVendor(code = "BGaming",      label = "BGaming",      count = 265),
        ActiveVendor(code = "Spribe",       label = "Spribe",       count = 25),
        ActiveVendor(code = "OnlyPlay",     label = "OnlyPlay",     count = 162),
        ActiveVendor(code = "Spadegaming",  label = "Spadegaming",  count = 116),
        ActiveVendor(code = "Barbara Bang", label = "Barbara Bang", count = 104),
        ActiveVendor(code = "Avatar UX",    label = "Avatar UX",    count = 75),
        ActiveVendor(code = "Winfinity",    label = "Winfinity",    count = 38)
    )
    /**
     * Seeded with defaultVendors, so the chips row has entries before any vendor data arrives.
     */
    private val _activeVendors = MutableStateFlow(defaultVendors)
    val activeVendors: StateFlow<List<ActiveVendor>> = _activeVendors.asStateFlow()

    // Home page slider data: provider rail plus sectioned game rows.
    private val _homeSections = MutableStateFlow(
        HomeSectionsUiState(providers = HomeCatalogUtils.buildOrderedProviders(defaultVendors))
    )
    /**
     * The initial state already holds a provider rail built from defaultVendors through
     * HomeCatalogUtils.buildOrderedProviders. The home slider therefore never starts with an empty
     * provider list.
     */
    val homeSections: StateFlow<HomeSectionsUiState> = _homeSections.asStateFlow()
    /**
     * Both counters start at 0. AtomicLong keeps increments from concurrent coroutines from
     * overwriting each other.
     */
    private val casinoFilterSeq = AtomicLong(0)
    private val homeSectionsSeq = AtomicLong(0)

    // Provider filter for the home catalog — selected from UI
    internal val _selectedHomeVendor = MutableStateFlow("ALL")
    /**
     * A read-only view of the internal mutable flow above. Code in the same module may write the
     * mutable one directly.
     */
    private val selectedHomeVendor = _selectedHomeVendor.asStateFlow()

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

    // Remote games fetched from the selected provider
    private val _activeRemoteCasinoGames = MutableStateFlow<List<CasinoGame>?>(null)

    // Provider-home cache: { "ALL" -> CasinoHomeData, "Spadegaming" -> CasinoHomeData, ... }
    private val providerHomeCache = ConcurrentHashMap<String, CasinoHomeData>()

    // Per-vendor game cache for dynamic provider pages
    private val providerCatalogCache = ConcurrentHashMap<String, List<CasinoGame>>()
    // Per-search-query game list
    private val casinoCatalogQueryCache = ConcurrentHashMap<String, List<CasinoGame>>()
    // O(1) lookup for dynamically loaded games
    private val dynamicCatalogGames = ConcurrentHashMap<String, CasinoGame>()
    /**
     * The casino category starts as "hot".
     */
    private val _selectedCategory = MutableStateFlow("hot")
    val selectedCategory: StateFlow<String> = _selectedCategory.asStateFlow()

    // Active vendor filter for the full lobby. "ALL" = no filter.
    private val _selectedVendor = MutableStateFlow("ALL")
    /**
     * "ALL" means no vendor filter, matching the default of the home vendor filter above.
     */
    val selectedVendor: StateFlow<String> = _selectedVendor.asStateFlow()

    // Free-text search query. Empty string = no filter.
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _isCasinoLoading = MutableStateFlow(false)
    val isCasinoLoading: StateFlow<Boolean> = _isCasinoLoading.asStateFlow()

    // Sports / E-Sports data
    private val _sportsbookProviders = MutableStateFlow<List<SportsbookProvider>>(emptyList())
    val sportsbookProviders: StateFlow<List<SportsbookProvider>> = _sportsbookProviders.asStateFlow()

    private val _isSportsbookProvidersLoading = MutableStateFlow(false)
    val isSportsbookProvidersLoading: StateFlow<Boolean> = _isSportsbookProvidersLoading.asStateFlow()

    private val _sportsEvents = MutableStateFlow<List<SportsbookEvent>>(emptyList())
    val sportsEvents: StateFlow<List<SportsbookEvent>> = _sportsEvents.asStateFlow()

    // Betslip / history
    private val _myBets = MutableStateFlow<List<Bet>>(emptyList())
    val myBets: StateFlow<List<Bet>> = _myBets.asStateFlow()


    // Vendor lists seen from each source, guarded by vendorLock.
    private val vendorLock = Any()
    /**
     * These three plain vars are not volatile. Every read and write should happen inside
     * synchronized(vendorLock), so that merging them sees one consistent snapshot of all three
     * sources.
     */
    private var configVendorPool: List<ActiveVendor> = emptyList()
    private var apiVendorPool: List<ActiveVendor> = emptyList()
    private var homeVendorPool: List<ActiveVendor> = emptyList()

    // Channels shown on the deposit methods screen.
    private val _paymentChannels = MutableStateFlow<List<PaymentChannel>>(emptyList())
    val paymentChannels: StateFlow<List<PaymentChannel>> = _paymentChannels.asStateFlow()

    // ── Deposit & Withdraw funnel ────────────────────────────────────────────
    private val _fundingRequests = MutableStateFlow<List<FundingRequest>>(emptyList())
    val fundingRequests: StateFlow<List<FundingRequest>> = _fundingRequests.asStateFlow()

    private val _turnoverStatus = MutableStateFlow<TurnoverStatus?>(null)
    val turnoverStatus: StateFlow<TurnoverStatus?> = _turnoverStatus.asStateFlow()

    private val _ledgerEntries = MutableStateFlow<List<LedgerEntry>>(emptyList())
    val ledgerEntries: StateFlow<List<LedgerEntry>> = _ledgerEntries.asStateFlow()

    private val _activeCheckoutUrl = MutableStateFlow<String?>(null)
    val activeCheckoutUrl: StateFlow<String?> = _activeCheckoutUrl.asStateFlow()

    // ── Saved cards ──────────────────────────────────────────────────────────
    private val _savedCards = MutableStateFlow<List<SavedCard>>(emptyList())
    val savedCards: StateFlow<List<SavedCard>> = _savedCards.asStateFlow()
    private val _isCardsLoading = MutableStateFlow(false)
    val isCardsLoading: StateFlow<Boolean> = _isCardsLoading.asStateFlow()

    // ── Security ─────────────────────────────────────────────────────────────
    private val _securityStatus = MutableStateFlow<SecurityStatus?>(null)
    val securityStatus: StateFlow<SecurityStatus?> = _securityStatus.asStateFlow()
    private val _isSecurityLoading = MutableStateFlow(false)
    val isSecurityLoading: StateFlow<Boolean> = _isSecurityLoading.asStateFlow()
    private val _isOffline = MutableStateFlow(false)
    val isOffline: StateFlow<Boolean> = _isOffline.asStateFlow()
    /**
     * Starts from the default OtaUpdateUiState, so update screens always have a non-null value.
     */
    private val _otaUpdateState = MutableStateFlow(OtaUpdateUiState())
    val otaUpdateState: StateFlow<OtaUpdateUiState> = _otaUpdateState.asStateFlow()

    // ── Support ticket ─────────────────────────────────────────────────────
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
     * The unread support count starts at zero.
     */
    private val _supportUnreadCount = MutableStateFlow(0)
    val supportUnreadCount: StateFlow<Int> = _supportUnreadCount.asStateFlow()
    /**
     * The support form's category defaults to "DEPOSIT".
     */
    private val _supportSelectedCategory = MutableStateFlow("DEPOSIT")
    val supportSelectedCategory: StateFlow<String> = _supportSelectedCategory.asStateFlow()

    private val _playerTargets = MutableStateFlow<PlayerTargets?>(null)
    val playerTargets: StateFlow<PlayerTargets?> = _playerTargets.asStateFlow()

    private val _isPlayerTargetsLoading = MutableStateFlow(false)
    val isPlayerTargetsLoading: StateFlow<Boolean> = _isPlayerTargetsLoading.asStateFlow()

    private val _playerTargetsError = MutableStateFlow<String?>(null)
    val playerTargetsError: StateFlow<String?> = _playerTargetsError.asStateFlow()

    private val _claimingTargetId = MutableStateFlow<String?>(null)
    val claimingTargetId: StateFlow<String?> = _claimingTargetId.asStateFlow()

    /**
     * The targets quick filter defaults to "all".
     */
    val _targetsQuickFilter = MutableStateFlow("all")
    val targetsQuickFilter: StateFlow<String> = _targetsQuickFilter.asStateFlow()

    val _claimPopupState = MutableStateFlow<ClaimPopupState?>(null)
    val claimPopupState: StateFlow<ClaimPopupState?> = _claimPopupState.asStateFlow()

    /**
     * Built from the Application context, so playing sounds does not hold a reference to any
     * Activity.
     */
    private val sfx = SoundFx(application)

    /**
     * The coordinator runs in viewModelScope, so its work stops when this ViewModel is cleared. It
     * gets the mutable _playerTargets itself, which means it sees every update made here. Its
     * callbacks play the success or reject sound. A wallet delta is applied only when the credit
     * callback reports true; false changes nothing.
     */
    private val engagement = EngagementCoordinator(
        scope = viewModelScope,
        store = EngagementPopupStore(application),
        isLoggedIn = sessionManager.isLoggedInState(),
        targets = _playerTargets,
        wallet = sessionManager.getWalletState(),
        language = sessionManager.getLanguageState(),
        playClaim = { sfx.playSuccess() },
        playReject = { sfx.playReject() },
        onWalletCredited = { given ->
            if (given) sessionManager.applyWalletDelta(accountFlag = true)
        }
    )
    /**
     * These three flows are exposed straight from the coordinator. Their contents are owned and
     * updated there, not in this class.
     */
    val engagementModal = engagement.modal
    val engagementHeadsUp = engagement.headsUp
    val engagementInbox = engagement.inbox

    val isAppForeground: Boolean = true

    val activePrefetchDisposables: MutableList<Any> = mutableListOf()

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
            // Every expiry signal logs a warning and calls logout(), so repeated signals each
            // trigger a logout.
            apiClient.authExpiredFlow.collect {
                android.util.Log.w("Security", "Auth expired, logging out user")
                logout()
            }
        }

        // Real-time account events from the backend — see RealtimeEventsService.
        // Resolved deposits/withdrawals and released bonuses refresh player and wallet data.
        viewModelScope.launch {
            // This collector runs alongside the auth collector above in its own coroutine. Each
            // event is matched by type, and types not listed fall through to the empty else
            // branch.
            realtimeService.events.collect { ev ->
                when (ev) {
                    is AccountEvent.DepositResolved -> {
                        // The title says "Approved" only when status equals "APPROVED" exactly.
                        // Any other status, including null, gives "Rejected". The amount uses
                        // "%,.0f" with the default locale, and a null amount becomes 0.0. For
                        // example, 12345.6 becomes "12,346" in an English locale.
                        recordNotification(
                            title = if (ev.status == "APPROVED") "Deposit Approved" else "Deposit Rejected",
                            message = "P ${"%,.0f".format(ev.amount ?: 0.0)} was ${ev.status?.lowercase()} by the admin."
                        )
                        // Runs after the notification is recorded, so the notification exists even
                        // if the refresh fails.
                        refreshPlayerAndWallet()
                    }
                    is AccountEvent.WithdrawalResolved -> {
                        // Falls back to fixed text when the event has no message. The reject
                        // reason is passed as the body and may be null.
                        recordNotification(
                            title = if (ev.status == "APPROVED") "Withdrawal Approved" else "Withdrawal Rejected",
                            message = ev.message ?: "Your withdrawal was updated.",
                            body = ev.rejectReason
                        )
                        refreshPlayerAndWallet()
                    }
                    is AccountEvent.BonusReleased -> {
                        // The released amount label is stored as the notification body.
                        recordNotification(
                            title = "Bonus Released",
                            message = ev.message ?: "Your bonus balance was released.",
                            body = ev.amountLabel
                        )
                        // The wallet is refreshed before the toast is emitted. The toast uses the
                        // same fallback text as the notification message.
                        refreshPlayerAndWallet()
                        emitToast(ev.message ?: "Your bonus balance was released.", "success")
                    }
                    is AccountEvent.SecurityNotice -> {
                        // A case-insensitive substring match on the reason. For example, "Account
                        // SUSPENDED pending review" logs the user out. Any reason without "banned"
                        // or "suspended" is ignored.
                        if (ev.reason.contains("banned", true) ||
                            ev.reason.contains("suspended", true)) {
                            logout()
                        }
                    }
                    else -> { /* other events are not handled here */ }
                }
            }
        }

        // Hydrate from the local cache, then bootstrap.
        hydrateFromLocalCache()

        // Runs after the cached catalog has been loaded on the line above, so stored data can be
        // on screen while the network bootstrap is in progress.
        bootstrap()
    }

    /**
     * Starts false. An AtomicBoolean lets a single compareAndSet decide once which caller changes
     * it, even when callers run on different threads.
     */
    private val featuredHotFetchStarted = AtomicBoolean(false)

}
