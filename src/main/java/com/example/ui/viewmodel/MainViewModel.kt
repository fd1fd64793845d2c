/*
 * Holds the app-wide UI state for an Android app in one AndroidViewModel that builds its own data
 * stack: a SessionManager, an ApiClient aimed at BuildConfig.API_BASE_URL, a repository over both,
 * a realtime events service sharing that repository, and a local catalog cache. Each piece of
 * screen state is a private MutableStateFlow exposed read-only through asStateFlow, so only this
 * class can write it. Session data such as user, wallet, language, login and favorites is
 * re-exposed straight from SessionManager rather than copied. Job fields, atomic sequence
 * counters, ConcurrentHashMap caches and a lock-guarded set of vendor pools back the background
 * loading for casino, sportsbook, payments, support and player targets.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.net.ConnectivityManager
import androidx.lifecycle.AndroidViewModel
import coil.request.Disposable
import com.example.BuildConfig
import com.example.data.api.ApiClient
import com.example.data.api.DeviceDataSnapshot
import com.example.data.model.ActiveVendor
import com.example.data.model.AppConfig
import com.example.data.model.CasinoGame
import com.example.data.model.CasinoHomeData
import com.example.data.model.FundingRequest
import com.example.data.model.LedgerEntry
import com.example.data.model.PaymentChannel
import com.example.data.model.Player
import com.example.data.model.PlayerTargetsData
import com.example.data.model.SavedCard
import com.example.data.model.SecurityStatus
import com.example.data.model.SportsBet
import com.example.data.model.SportsbookEvent
import com.example.data.model.SportsbookProvider
import com.example.data.model.SupportMessage
import com.example.data.model.SupportTicket
import com.example.data.model.TurnoverStatus
import com.example.data.model.Wallet
import com.example.data.realtime.RealtimeEventsService
import com.example.data.repository.LocalCatalogCache
import com.example.data.repository.SessionManager
import com.example.data.repository.WinBateRepository
import com.example.ui.screens.system.OtaUpdateUiState
import com.example.util.EngagementPopup
import com.example.util.SoundFx
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Extends AndroidViewModel so the Application is available to the session manager, the catalog
 * cache and the sound effects, each created once per ViewModel instance.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

private val sessionManager: SessionManager = SessionManager(application)
/**
 * The device-data provider is a lambda, so it runs each time the client calls it; as written it
 * always returns a snapshot built from an empty map.
 */
private val apiClient: ApiClient = ApiClient(
    baseUrl = BuildConfig.API_BASE_URL,
    deviceDataProvider = { DeviceDataSnapshot(emptyMap()) }
)

/**
 * Property initializers run top to bottom, so the repository must stay below apiClient and
 * sessionManager, and realtimeService below repository; moving one above its dependency would pass
 * it an uninitialized null field.
 */
private val repository: WinBateRepository = WinBateRepository(apiClient, sessionManager)
private val realtimeService: RealtimeEventsService = RealtimeEventsService(BuildConfig.API_BASE_URL, repository)
private val catalogCache: LocalCatalogCache = LocalCatalogCache(application.applicationContext)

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
private val _maintenanceMessage = MutableStateFlow<String?>(null)
val maintenanceMessage: StateFlow<String?> = _maintenanceMessage.asStateFlow()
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
val user: StateFlow<Player?> = sessionManager.user
val wallet: StateFlow<Wallet?> = sessionManager.wallet
val hideBalance: StateFlow<Boolean> = sessionManager.hideBalance
val language: StateFlow<String> = sessionManager.language
val isLoggedIn: StateFlow<Boolean> = sessionManager.isLoggedIn

/**
 * Null means no already-logged-in prompt is active.
 */
private val _alreadyLoggedInState = MutableStateFlow<AlreadyLoggedInState?>(null)
val alreadyLoggedInState: StateFlow<AlreadyLoggedInState?> = _alreadyLoggedInState.asStateFlow()
/**
 * Created with no replay and no extra buffer: an emit with no collector is dropped rather than
 * replayed to a later subscriber, and an emit with collectors suspends until each one has received
 * it.
 */
private val _toastEvent = MutableSharedFlow<ToastMessage>()
val toastEvent: SharedFlow<ToastMessage> = _toastEvent.asSharedFlow()
/**
 * Null means no game is open.
 */
private val _activeGameUrl = MutableStateFlow<String?>(null)
val activeGameUrl: StateFlow<String?> = _activeGameUrl.asStateFlow()
private val _launchingGameTitle = MutableStateFlow<String?>(null)
val launchingGameTitle: StateFlow<String?> = _launchingGameTitle.asStateFlow()

// Casino data
@Volatile
private var lastSavedSnapshotKey: Int = 0
private var filterJob: Job? = null
/**
 * incrementAndGet on an AtomicLong gives every filter request a distinct number even when requests
 * start on different threads, so a result can be compared with the latest number issued.
 */
private val casinoFilterSeq = java.util.concurrent.atomic.AtomicLong(0L)
private var homeSearchJob: Job? = null
private var homeSectionsJob: Job? = null

// Sequence counter for home sections requests.
private val homeSectionsSeq = java.util.concurrent.atomic.AtomicLong(0L)

/**
 * Null until home data has been loaded.
 */
private val _casinoHomeData = MutableStateFlow<CasinoHomeData?>(null)
val casinoHomeData: StateFlow<CasinoHomeData?> = _casinoHomeData.asStateFlow()
/**
 * Has no public view, so only this class reads the full lobby list.
 */
private val _fullLobbyGames = MutableStateFlow<List<CasinoGame>>(emptyList())
private val _allCatalogGames = MutableStateFlow<List<CasinoGame>>(emptyList())
val allCatalogGames: StateFlow<List<CasinoGame>> = _allCatalogGames.asStateFlow()
val favoriteGameIds: StateFlow<Set<String>> = sessionManager.favoriteGameIds
private val _homeSearchRemoteResults = MutableStateFlow<List<CasinoGame>>(emptyList())
val homeSearchRemoteResults: StateFlow<List<CasinoGame>> = _homeSearchRemoteResults.asStateFlow()
private val _casinoGames = MutableStateFlow<List<CasinoGame>>(emptyList())
val casinoGames: StateFlow<List<CasinoGame>> = _casinoGames.asStateFlow()
/**
 * Must stay declared above _activeVendors, which uses it as its starting value; declared below,
 * _activeVendors would start out null.
 */
private val defaultVendors: List<ActiveVendor> = emptyList()
private val _homeSections = MutableStateFlow(HomeSectionsUiState())
val homeSections: StateFlow<HomeSectionsUiState> = _homeSections.asStateFlow()

// Selected provider tile on the Home screen.
internal val _selectedHomeVendor = MutableStateFlow("Featured")
/**
 * Starts at "Featured"; the backing flow above is internal, so other code in the same module can
 * also set it.
 */
val selectedHomeVendor: StateFlow<String> = _selectedHomeVendor.asStateFlow()
private val _isHomeProviderLoading = MutableStateFlow(false)
val isHomeProviderLoading: StateFlow<Boolean> = _isHomeProviderLoading.asStateFlow()
/**
 * Internal like _selectedHomeVendor, so it can be written from outside this class within the
 * module.
 */
internal val _homeProviderDirectGames = MutableStateFlow<List<CasinoGame>>(emptyList())
val homeProviderDirectGames: StateFlow<List<CasinoGame>> = _homeProviderDirectGames.asStateFlow()
private val _activeProviderHomeData = MutableStateFlow<CasinoHomeData?>(null)
private val _activeRemoteCasinoGames = MutableStateFlow<List<CasinoGame>>(emptyList())
/**
 * ConcurrentHashMap allows reads and writes from coroutines on different threads without extra
 * locking, and it rejects null keys and values, so a null from get always means the key is absent.
 */
private val providerHomeCache = ConcurrentHashMap<String, CasinoHomeData>()
private val providerCatalogCache = ConcurrentHashMap<String, List<CasinoGame>>()
private val casinoCatalogQueryCache = ConcurrentHashMap<String, List<CasinoGame>>()
private val dynamicCatalogGames = ConcurrentHashMap<String, CasinoGame>()
/**
 * Both filters start at "All".
 */
private val _selectedCategory = MutableStateFlow("All")
val selectedCategory: StateFlow<String> = _selectedCategory.asStateFlow()
private val _selectedVendor = MutableStateFlow("All")
val selectedVendor: StateFlow<String> = _selectedVendor.asStateFlow()
private val _searchQuery = MutableStateFlow("")
val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()
private val _isCasinoLoading = MutableStateFlow(false)
val isCasinoLoading: StateFlow<Boolean> = _isCasinoLoading.asStateFlow()
/**
 * Starts from defaultVendors, an empty list.
 */
private val _activeVendors = MutableStateFlow(defaultVendors)
val activeVendors: StateFlow<List<ActiveVendor>> = _activeVendors.asStateFlow()

// Sportsbook data
private val _sportsbookProviders = MutableStateFlow<List<SportsbookProvider>>(emptyList())
val sportsbookProviders: StateFlow<List<SportsbookProvider>> = _sportsbookProviders.asStateFlow()
private val _isSportsbookProvidersLoading = MutableStateFlow(false)
val isSportsbookProvidersLoading: StateFlow<Boolean> = _isSportsbookProvidersLoading.asStateFlow()
private val _sportsEvents = MutableStateFlow<List<SportsbookEvent>>(emptyList())
val sportsEvents: StateFlow<List<SportsbookEvent>> = _sportsEvents.asStateFlow()

private var homeProviderJob: Job? = null
private var casinoCatalogFetchJob: Job? = null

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

// Saved card management
private val _activeCheckoutUrl = MutableStateFlow<String?>(null)
/**
 * Null means no checkout page is open.
 */
val activeCheckoutUrl: StateFlow<String?> = _activeCheckoutUrl.asStateFlow()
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
 * A plain public var rather than a flow, so changing it notifies no observer and it is not
 * volatile.
 */
var isAppForeground = false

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
 * Plain var like isAppForeground: writes notify no observer.
 */
var isSupportScreenOpen = false

/** Selected support category id, optional. */
private val _supportSelectedCategory = MutableStateFlow<String?>(null)
val supportSelectedCategory: StateFlow<String?> = _supportSelectedCategory.asStateFlow()

/**
 * Holds the handle of the player-targets work so it can be checked or cancelled later.
 */
private var playerTargetsJob: Job? = null
private val _playerTargets = MutableStateFlow<PlayerTargetsData?>(null)
val playerTargets: StateFlow<PlayerTargetsData?> = _playerTargets.asStateFlow()
private val _isPlayerTargetsLoading = MutableStateFlow(false)
val isPlayerTargetsLoading: StateFlow<Boolean> = _isPlayerTargetsLoading.asStateFlow()
private val _playerTargetsError = MutableStateFlow<String?>(null)
val playerTargetsError: StateFlow<String?> = _playerTargetsError.asStateFlow()
/**
 * Null means no target claim is marked as in progress.
 */
private val _claimingTargetId = MutableStateFlow<String?>(null)
val claimingTargetId: StateFlow<String?> = _claimingTargetId.asStateFlow()
private val _targetsQuickFilter = MutableStateFlow<String?>(null)
val targetsQuickFilter: StateFlow<String?> = _targetsQuickFilter.asStateFlow()
/**
 * Null means no claim popup is shown.
 */
private val _claimPopupState = MutableStateFlow<MissionClaimPopupState?>(null)
val claimPopupState: StateFlow<MissionClaimPopupState?> = _claimPopupState.asStateFlow()
/**
 * Internal and built from the Application, so other code in the module can play sounds through
 * this one SoundFx instance.
 */
internal val sfx = SoundFx(application)

/**
 * The three flows below are the coordinator's own, re-exposed without copying.
 */
private val engagement = EngagementCoordinator()
val engagementModal: StateFlow<EngagementPopup?> = engagement.modal
val engagementHeadsUp: StateFlow<EngagementPopup?> = engagement.headsUp
val engagementInbox: StateFlow<List<EngagementPopup>> = engagement.inbox

/**
 * A plain mutable list, not thread-safe, holding Coil Disposable handles; calling dispose on a
 * handle cancels that image request.
 */
private val activePrefetchDisposables = mutableListOf<Disposable>()
/**
 * An AtomicBoolean whose compareAndSet(false, true) lets exactly one caller claim a one-time
 * start, even when several threads try at once.
 */
private val featuredHotFetchStarted = AtomicBoolean(false)
}
