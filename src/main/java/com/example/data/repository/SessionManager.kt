/*
 * Keeps the signed-in session, saved login fields, display settings, favorite game ids and
 * update-install bookkeeping, each exposed as a StateFlow and stored in both a SharedPreferences
 * file and a Preferences DataStore. Construction first reconciles the install bookkeeping, then
 * fills the flows synchronously from SharedPreferences. A background coroutine decodes the user
 * and wallet JSON and completes the gate that awaitRestored, restoredUser and restoredWallet wait
 * on. Afterwards it fills any still-empty state from DataStore. Writers set the flow first, then
 * SharedPreferences with apply, then DataStore, either suspending or in a launched coroutine.
 * clearSession wipes the auth keys from both stores and keeps favorites.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.data.model.Player
import com.example.data.model.Wallet
import com.example.util.AppUpdaterManager
import com.example.util.SupportCatalog
import com.example.util.ValidationUtils
import com.example.util.VersionComparator
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * A top-level extension delegate gives every SessionManager built from the same Context one shared
 * DataStore for this file name, as preferencesDataStore expects a single instance per file.
 */
private val Context.dataStore by preferencesDataStore(name = "winbate_session_store")

/**
 * Construction reads SharedPreferences and the installed app info on the calling thread. Each
 * instance keeps its own StateFlows, so changes made through one instance are not seen by another
 * until it reloads from disk.
 */
class SessionManager(private val context: Context) {

    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    // Both adapters are built on first use, which may be inside the background restore coroutine.
    // The adapters depend on KotlinJsonAdapterFactory being registered in the moshi builder above.
    private val playerAdapter by lazy { moshi.adapter(Player::class.java) }
    private val walletAdapter by lazy { moshi.adapter(Wallet::class.java) }

    // Completed exactly once, after the SharedPreferences JSON for user and wallet has been
    // decoded and before the DataStore pass runs. Awaiters therefore never see values that only
    // the DataStore fallback supplies.
    private val restored = CompletableDeferred<Unit>()
    // Every background restore and fire-and-forget DataStore write runs here. Nothing in this
    // class cancels the scope, so those writes outlive the caller.
    private val scope = CoroutineScope(Dispatchers.IO)

    private val sp = context.getSharedPreferences("winbate_permanent_session", Context.MODE_PRIVATE)

    // Each private mutable flow is published through a read-only view. A null value means nothing
    // is stored or nothing has been restored yet.
    private val _tokenState = MutableStateFlow<String?>(null)
    val tokenState: StateFlow<String?> = _tokenState.asStateFlow()

    private val _sessionCookieState = MutableStateFlow<String?>(null)
    val sessionCookieState: StateFlow<String?> = _sessionCookieState.asStateFlow()

    private val _userState = MutableStateFlow<Player?>(null)
    val userState: StateFlow<Player?> = _userState.asStateFlow()

    private val _walletState = MutableStateFlow<Wallet?>(null)
    val walletState: StateFlow<Wallet?> = _walletState.asStateFlow()

    private val _isLoggedInState = MutableStateFlow(false)
    val isLoggedInState: StateFlow<Boolean> = _isLoggedInState.asStateFlow()

    private val _savedUsernameState = MutableStateFlow<String?>(null)
    val savedUsernameState: StateFlow<String?> = _savedUsernameState.asStateFlow()

    private val _savedPasswordState = MutableStateFlow<String?>(null)
    val savedPasswordState: StateFlow<String?> = _savedPasswordState.asStateFlow()

    private val _hideBalanceState = MutableStateFlow(false)
    val hideBalanceState: StateFlow<Boolean> = _hideBalanceState.asStateFlow()

    // "en" applies until SharedPreferences or DataStore supplies a language.
    private val _languageState = MutableStateFlow("en")
    val languageState: StateFlow<String> = _languageState.asStateFlow()
    private val _favoriteGameIds = MutableStateFlow<Set<String>>(emptySet())
    val favoriteGameIds: StateFlow<Set<String>> = _favoriteGameIds.asStateFlow()

    // KEY_* entries name DataStore keys and SP_* entries name SharedPreferences keys. The same
    // logical value is kept under different names in each store, so a rename must be made on both
    // sides.
    companion object {
        private val KEY_TOKEN = stringPreferencesKey("wb_session_token")
        private val KEY_COOKIE = stringPreferencesKey("wb_session_cookie")
        private val KEY_USER = stringPreferencesKey("wb_user_json")
        private val KEY_WALLET = stringPreferencesKey("wb_wallet_json")
        private val KEY_SAVED_USERNAME = stringPreferencesKey("wb_saved_username")
        private val KEY_SAVED_PASSWORD = stringPreferencesKey("wb_saved_password")
        private val KEY_LOGGED_IN = booleanPreferencesKey("wb_logged_in")
        private val KEY_HIDE_BALANCE = booleanPreferencesKey("wb_hide_balance")
        private val KEY_AGE_GATE = booleanPreferencesKey("wb_age_gate_accepted")
        private val KEY_LANGUAGE = stringPreferencesKey("winbate_lang")
        private val KEY_APP_LOCK = booleanPreferencesKey("wb_app_lock")
        private val KEY_FAVORITE_GAME_IDS = stringSetPreferencesKey("winbate_mobile_favorites")
        private const val SP_FAVORITE_GAME_IDS = "winbate_mobile_favorites"

        private const val SP_TOKEN = "wb_sp_session_token"
        private const val SP_COOKIE = "wb_sp_session_cookie"
        private const val SP_USER = "wb_sp_user_json"
        private const val SP_WALLET = "wb_sp_wallet_json"
        private const val SP_USERNAME = "wb_sp_saved_username"
        private const val SP_PASSWORD = "wb_sp_saved_password"
        private const val SP_LOGGED_IN = "wb_sp_logged_in"
        private const val SP_HIDE_BALANCE = "wb_sp_hide_balance"
        private const val SP_LANGUAGE = "wb_sp_language"
        private const val SP_AGE_GATE = "wb_sp_age_gate_accepted"

        // The token and user JSON are also written under these alias names and read back when the
        // primary key is missing. The legacy favorites name is only read, then copied forward.
        private const val SP_PLAYER_TOKEN_ALIAS = "winbate_player_token"
        private const val SP_USER_ALIAS = "winbate_user"
        private const val SP_FAVORITE_GAME_IDS_LEGACY = "winbate_favorite_game_ids"
        private const val SP_GUEST_SUPPORT_ID = "winbate_guest_support_id"
        private const val SP_GUEST_SUPPORT_PHONE = "winbate_guest_support_phone"
        private const val SP_INSTALLED_VERSION = "winbate_installed_version"
        private const val SP_INSTALLED_BUILD = "winbate_installed_build"
        private const val SP_OTA_PENDING_VERSION = "winbate_ota_pending_version"
        private const val SP_OTA_PENDING_BUILD = "winbate_ota_pending_build"
        private const val SP_OTA_PENDING_PREV_UPDATE_TIME = "winbate_ota_pending_prev_update_time"
        private const val SP_OTA_PENDING_PREV_BUILD = "winbate_ota_pending_prev_build"
        private const val SP_OTA_COMPLETED_VERSION = "winbate_ota_completed_version"
        private const val SP_OTA_COMPLETED_BUILD = "winbate_ota_completed_build"
        private const val SP_OTA_DISMISSED_VERSION = "winbate_ota_dismissed_version"
        private const val SP_OTA_DISMISSED_BUILD = "winbate_ota_dismissed_build"
    }

    init {
        // This runs before the session restore so the install snapshot and pending-update markers
        // are settled on the constructing thread before anything else reads them.
        reconcileInstalledUpdate()

        // ⚡ STEP 1 — SYNCHRONOUS SharedPreferences restore
        val spLoggedIn = sp.getBoolean(SP_LOGGED_IN, false)
        // The alias key is used when the primary token entry is absent, so a token saved under
        // either name restores the session.
        val spToken = sp.getString(SP_TOKEN, null)
            ?: sp.getString(SP_PLAYER_TOKEN_ALIAS, null)
        val spCookie = sp.getString(SP_COOKIE, null)
        val spUsername = sp.getString(SP_USERNAME, null)
        val spPassword = sp.getString(SP_PASSWORD, null)
        val spUserJson = sp.getString(SP_USER, null) ?: sp.getString(SP_USER_ALIAS, null)
        val spWalletJson = sp.getString(SP_WALLET, null)
        // Favorites come from the primary set, else from the legacy set, else empty. A non-empty
        // legacy set is also copied to the primary key so later launches read it directly. toSet
        // copies the set because Android forbids modifying the instance getStringSet returns.
        val spFavorites = sp.getStringSet(SP_FAVORITE_GAME_IDS, null)?.toSet()
            ?: sp.getStringSet(SP_FAVORITE_GAME_IDS_LEGACY, null)?.toSet()
            ?.also { legacyFavorites ->
                if (legacyFavorites.isNotEmpty()) {
                    sp.edit().putStringSet(SP_FAVORITE_GAME_IDS, legacyFavorites).apply()
                }
            }
            ?: emptySet()

        _tokenState.value = spToken
        _sessionCookieState.value = spCookie
        _savedUsernameState.value = spUsername
        _savedPasswordState.value = spPassword
        _favoriteGameIds.value = spFavorites
        _hideBalanceState.value = sp.getBoolean(SP_HIDE_BALANCE, false)
        _languageState.value = sp.getString(SP_LANGUAGE, "en") ?: "en"

        // Determine initial logged-in state from SharedPreferences immediately
        val hasSession = spLoggedIn || !spToken.isNullOrBlank() || !spCookie.isNullOrBlank() || !spUserJson.isNullOrBlank() || !spUsername.isNullOrBlank()
        // Any single trace of a session counts as logged in. For example, a saved username alone
        // with no token still makes this true.
        _isLoggedInState.value = hasSession

        // ⚡ STEP 2 — Restore user & wallet objects in the background, then release the restore gate
        scope.launch {
            try {
                // The null checks keep this coroutine from overwriting a user or wallet that
                // saveSession or updateUserAndWallet set after construction. A parse failure or a
                // null result from fromJson leaves the value null.
                if (_userState.value == null && spUserJson != null) {
                    try { _userState.value = playerAdapter.fromJson(spUserJson) } catch (_: Exception) {}
                }
                if (_walletState.value == null && spWalletJson != null) {
                    try { _walletState.value = walletAdapter.fromJson(spWalletJson) } catch (_: Exception) {}
                }
            } finally {
                // ALWAYS release the awaitRestored gate, even if parsing failed.
                restored.complete(Unit)
            }

            // ⚡ STEP 3 — DataStore integration for persistent settings sync
            try {
                // first() suspends until DataStore has loaded one snapshot. The surrounding catch
                // means a read or parse failure leaves the SharedPreferences-derived state
                // untouched.
                val prefs = context.dataStore.data.first()
                // Each DataStore value falls back to its SharedPreferences counterpart. A key
                // missing in DataStore therefore resolves to the value the flow already holds, and
                // the blank check below skips it.
                val dsToken = prefs[KEY_TOKEN] ?: spToken
                val dsCookie = prefs[KEY_COOKIE] ?: spCookie
                val dsUserJson = prefs[KEY_USER] ?: spUserJson
                val dsWalletJson = prefs[KEY_WALLET] ?: spWalletJson
                val dsUsername = prefs[KEY_SAVED_USERNAME] ?: spUsername
                val dsPassword = prefs[KEY_SAVED_PASSWORD] ?: spPassword

                // Update state objects from DataStore if SP was empty
                if (_tokenState.value.isNullOrBlank() && !dsToken.isNullOrBlank()) _tokenState.value = dsToken
                if (_sessionCookieState.value.isNullOrBlank() && !dsCookie.isNullOrBlank()) _sessionCookieState.value = dsCookie
                if (_savedUsernameState.value.isNullOrBlank() && !dsUsername.isNullOrBlank()) _savedUsernameState.value = dsUsername
                if (_savedPasswordState.value.isNullOrBlank() && !dsPassword.isNullOrBlank()) _savedPasswordState.value = dsPassword

                // The DataStore user JSON is decoded only when SharedPreferences gave no user or
                // its JSON failed to parse in step 2.
                if (_userState.value == null && !dsUserJson.isNullOrBlank()) {
                    try { _userState.value = playerAdapter.fromJson(dsUserJson) } catch (_: Exception) {}
                }
                if (_walletState.value == null && !dsWalletJson.isNullOrBlank()) {
                    try { _walletState.value = walletAdapter.fromJson(dsWalletJson) } catch (_: Exception) {}
                }

                // Settings from DataStore apply only if SP has no value for them yet
                prefs[KEY_HIDE_BALANCE]?.let {
                    // For settings, SharedPreferences wins whenever it has the key at all. For
                    // example, SharedPreferences hide=false with DataStore hide=true stays false,
                    // and only a missing SharedPreferences key lets DataStore decide.
                    if (!sp.contains(SP_HIDE_BALANCE)) {
                        _hideBalanceState.value = it
                        // Mirror into SP for instant future load
                        sp.edit().putBoolean(SP_HIDE_BALANCE, it).apply()
                    }
                }
                prefs[KEY_LANGUAGE]?.let {
                    if (!sp.contains(SP_LANGUAGE)) {
                        _languageState.value = it
                        sp.edit().putString(SP_LANGUAGE, it).apply()
                    }
                }
                // The age gate is only ever raised to true in SharedPreferences here, never
                // lowered.
                prefs[KEY_AGE_GATE]?.let {
                    if (it && !sp.getBoolean(SP_AGE_GATE, false)) {
                        sp.edit().putBoolean(SP_AGE_GATE, true).apply()
                    }
                }
                val dsFavorites = prefs[KEY_FAVORITE_GAME_IDS]
                // DataStore favorites replace the set only when memory is empty, with no merging.
                // For example, memory {"a"} with DataStore {"b"} stays {"a"}.
                if (!dsFavorites.isNullOrEmpty() && _favoriteGameIds.value.isEmpty()) {
                    _favoriteGameIds.value = dsFavorites.toSet()
                    sp.edit().putStringSet(SP_FAVORITE_GAME_IDS, dsFavorites.toSet()).apply()
                }

                // Finalize login state
                val finalLoggedIn = (prefs[KEY_LOGGED_IN] ?: false) ||
                        hasSession ||
                        !_tokenState.value.isNullOrBlank() ||
                        !_sessionCookieState.value.isNullOrBlank() ||
                        _userState.value != null
                // hasSession is part of this OR, so this pass can turn logged-out into logged-in
                // but never lowers an initial true.
                _isLoggedInState.value = finalLoggedIn

            } catch (_: Exception) {}
        }
    }

    // Resumes once step 2 has finished. It does not wait for the DataStore pass, so getToken may
    // still change afterwards.
    suspend fun awaitRestored() = restored.await()

    // Returns whatever the flow holds once the gate opens, which may already reflect a save made
    // after construction.
    suspend fun restoredUser(): Player? {
        restored.await()
        return _userState.value
    }

    suspend fun restoredWallet(): Wallet? {
        restored.await()
        return _walletState.value
    }

    // Before the DataStore pass finishes, this reflects SharedPreferences evidence only.
    fun isLoggedIn(): Boolean = _isLoggedInState.value
    fun getUserId(): String? = _userState.value?.id
    // The SharedPreferences fallback covers a null flow. Because apply updates the in-memory
    // SharedPreferences map at once, clearSession makes both sources null immediately.
    fun getToken(): String? = _tokenState.value ?: sp.getString(SP_TOKEN, null)
    fun getSessionCookie(): String? = _sessionCookieState.value ?: sp.getString(SP_COOKIE, null)
    fun getSavedUsername(): String? = _savedUsernameState.value ?: sp.getString(SP_USERNAME, null)
    fun getSavedPassword(): String? = _savedPasswordState.value ?: sp.getString(SP_PASSWORD, null)

    fun saveSessionCookie(cookieValue: String) {
        // Keeps the text between the first '=' and the next ';'. For example, "sid=abc; Path=/"
        // becomes "abc", "abc" stays "abc", and "a=b=c" becomes "b=c".
        val cleanCookie = if (cookieValue.contains("=")) cookieValue.substringAfter("=").substringBefore(";") else cookieValue
        _sessionCookieState.value = cleanCookie
        sp.edit().putString(SP_COOKIE, cleanCookie).apply()
        // The DataStore write runs in the background and any failure is discarded.
        // SharedPreferences already holds the value by this point.
        scope.launch { runCatching { context.dataStore.edit { it[KEY_COOKIE] = cleanCookie } } }
    }

    // Overwrites both fields in memory and in both stores, with no blank check.
    fun saveCredentials(username: String, pass: String) {
        _savedUsernameState.value = username
        _savedPasswordState.value = pass
        sp.edit()
            .putString(SP_USERNAME, username)
            .putString(SP_PASSWORD, pass)
            .apply()
        scope.launch {
            runCatching {
                context.dataStore.edit {
                    it[KEY_SAVED_USERNAME] = username
                    it[KEY_SAVED_PASSWORD] = pass
                }
            }
        }
    }

    // Suspends until the DataStore edit finishes. An exception from edit reaches the caller after
    // memory and SharedPreferences already hold the token and the logged-in flag.
    suspend fun saveToken(token: String) {
        _tokenState.value = token
        _isLoggedInState.value = true
        // Dual-write: SharedPreferences + DataStore
        sp.edit()
            .putString(SP_TOKEN, token)
            .putString(SP_PLAYER_TOKEN_ALIAS, token)
            .putBoolean(SP_LOGGED_IN, true)
            .apply()
        context.dataStore.edit {
            it[KEY_TOKEN] = token
            it[KEY_LOGGED_IN] = true
        }
    }

    // The token and logged-in flag are always written. The wallet and the optional fields are
    // written only when supplied.
    suspend fun saveSession(
        token: String,
        user: Player?,
        wallet: Wallet?,
        cookie: String? = null,
        username: String? = null,
        password: String? = null
    ) {
        _tokenState.value = token
        // A null user clears the in-memory user, while the stored user JSON in both stores keeps
        // its old value.
        _userState.value = user
        if (wallet != null) _walletState.value = wallet
        _isLoggedInState.value = true

        val userJson = user?.let { playerAdapter.toJson(it) }
        val walletJson = wallet?.let { walletAdapter.toJson(it) }

        // ⚡ SharedPreferences write for instant restore
        val spEditor = sp.edit()
            .putBoolean(SP_LOGGED_IN, true)
            .putString(SP_TOKEN, token)
            .putString(SP_PLAYER_TOKEN_ALIAS, token)
        // Blank cookie, username or password values are skipped for memory and SharedPreferences.
        // The DataStore block below writes any non-null value, including a blank one.
        if (!cookie.isNullOrBlank()) {
            // Uses the same first-'='-to-';' extraction as saveSessionCookie.
            val cleanCookie = if (cookie.contains("=")) cookie.substringAfter("=").substringBefore(";") else cookie
            _sessionCookieState.value = cleanCookie
            spEditor.putString(SP_COOKIE, cleanCookie)
        }
        if (!username.isNullOrBlank()) {
            _savedUsernameState.value = username
            spEditor.putString(SP_USERNAME, username)
        }
        if (!password.isNullOrBlank()) {
            _savedPasswordState.value = password
            spEditor.putString(SP_PASSWORD, password)
        }
        // The user JSON goes under both the primary and the alias name so the init fallback finds
        // it either way.
        userJson?.let {
            spEditor.putString(SP_USER, it)
            spEditor.putString(SP_USER_ALIAS, it)
        }
        walletJson?.let { spEditor.putString(SP_WALLET, it) }
        spEditor.apply()

        // Mirrors the SharedPreferences writes in one transaction, and the call suspends until it
        // is stored.
        context.dataStore.edit {
            it[KEY_TOKEN] = token
            it[KEY_LOGGED_IN] = true
            cookie?.let { c ->
                val cleanC = if (c.contains("=")) c.substringAfter("=").substringBefore(";") else c
                it[KEY_COOKIE] = cleanC
            }
            username?.let { u -> it[KEY_SAVED_USERNAME] = u }
            password?.let { p -> it[KEY_SAVED_PASSWORD] = p }
            userJson?.let { u -> it[KEY_USER] = u }
            walletJson?.let { w -> it[KEY_WALLET] = w }
        }
    }

    // A null argument leaves that value unchanged everywhere. If both are null, empty edits still
    // run on both stores.
    suspend fun updateUserAndWallet(user: Player?, wallet: Wallet?) {
        if (user != null) _userState.value = user
        if (wallet != null) _walletState.value = wallet

        val userJson = user?.let { playerAdapter.toJson(it) }
        val walletJson = wallet?.let { walletAdapter.toJson(it) }

        val spEditor = sp.edit()
        userJson?.let {
            spEditor.putString(SP_USER, it)
            spEditor.putString(SP_USER_ALIAS, it)
        }
        walletJson?.let { spEditor.putString(SP_WALLET, it) }
        spEditor.apply()

        context.dataStore.edit {
            userJson?.let { u -> it[KEY_USER] = u }
            walletJson?.let { w -> it[KEY_WALLET] = w }
        }
    }

    suspend fun updateWallet(wallet: Wallet) {
        _walletState.value = wallet
        // The wallet is serialized once and the same JSON goes to both stores.
        val json = walletAdapter.toJson(wallet)
        sp.edit().putString(SP_WALLET, json).apply()
        context.dataStore.edit { it[KEY_WALLET] = json }
    }

    suspend fun updateBalance(cashBalance: Double) {
        // With no wallet yet, this starts from Wallet() defaults and changes only cashBalance.
        val current = _walletState.value ?: Wallet()
        updateWallet(current.copy(cashBalance = cashBalance))
    }

    suspend fun setHideBalance(hide: Boolean) {
        // Updated like the other settings, and init later prefers the SharedPreferences copy over
        // DataStore.
        _hideBalanceState.value = hide
        sp.edit().putBoolean(SP_HIDE_BALANCE, hide).apply()
        context.dataStore.edit { it[KEY_HIDE_BALANCE] = hide }
    }

    suspend fun setLanguage(lang: String) {
        _languageState.value = lang
        sp.edit().putString(SP_LANGUAGE, lang).apply()
        context.dataStore.edit { it[KEY_LANGUAGE] = lang }
    }

    // Age gate accepted flag (SharedPreferences + DataStore persisted)
    suspend fun isAgeGateAccepted(): Boolean {
        // Fast sync check first
        if (sp.getBoolean(SP_AGE_GATE, false)) return true
        // Then confirm from DataStore
        val prefs = context.dataStore.data.first()
        // A true in SharedPreferences returns early. Otherwise DataStore decides, and a true
        // result is copied to SharedPreferences so the next call needs no suspend. A missing key
        // counts as false.
        val accepted = prefs[KEY_AGE_GATE] ?: false
        if (accepted) sp.edit().putBoolean(SP_AGE_GATE, true).apply()
        return accepted
    }

    // Unlike the init sync, this can also store false in both stores.
    suspend fun setAgeGateAccepted(accepted: Boolean) {
        sp.edit().putBoolean(SP_AGE_GATE, accepted).apply()
        context.dataStore.edit { it[KEY_AGE_GATE] = accepted }
    }

    // App lock preference (DataStore persisted)
    suspend fun isAppLockEnabled(): Boolean {
        // The app-lock flag lives only in DataStore, so every read suspends for a snapshot, and a
        // missing key means off.
        return context.dataStore.data.first()[KEY_APP_LOCK] ?: false
    }

    suspend fun setAppLockEnabled(enabled: Boolean) {
        context.dataStore.edit { it[KEY_APP_LOCK] = enabled }
    }

    // ── OTA ANTI-LOOP BOOKKEEPING ──────────────────────────────────────────
    //
    // The numeric build (versionCode) of the running APK is compared against the recorded
    // pending/completed/dismissed builds; the version name is stored alongside it.

    /**
     * Detects whether the user just finished installing an update (by comparing the
     * running APK identity against the values recorded earlier), and if so, marks any
     * in-progress OTA as completed and deletes the cached update APK.
     */
    fun reconcileInstalledUpdate(): Boolean {
        // installed.buildNumber is a Long here, as it is compared with stored Longs and narrowed
        // with toInt when saved.
        val installed = AppUpdaterManager.getInstalledAppInfo(context)
        // A 0 means no snapshot exists yet, as on first launch, so apkUpgraded stays false then.
        val prevBuild = sp.getInt(SP_INSTALLED_BUILD, 0)
        val pendingVersion = sp.getString(SP_OTA_PENDING_VERSION, null)
        val pendingBuild = sp.getInt(SP_OTA_PENDING_BUILD, 0)
        val pendingPrevUpdateTime = sp.getLong(SP_OTA_PENDING_PREV_UPDATE_TIME, -1L)
        val pendingPrevBuild = sp.getLong(SP_OTA_PENDING_PREV_BUILD, -1L)

        // The APK was replaced if the running build is strictly higher than the last recorded snapshot.
        val apkUpgraded = (prevBuild > 0 && installed.buildNumber > prevBuild)

        // A pending update exists when recordPendingOtaInstall stored either a positive build or a
        // non-blank version.
        val hasPendingOta = pendingBuild > 0 || !pendingVersion.isNullOrBlank()
        // The default -1 marks a missing snapshot. Installing a package moves lastUpdateTime past
        // the value recorded when the install was started, which signals completion even when the
        // build number does not rise.
        val pendingCompletedByTime = hasPendingOta &&
            pendingPrevUpdateTime > 0L &&
            installed.lastUpdateTime > pendingPrevUpdateTime
        val pendingCompletedByBuild = hasPendingOta &&
            pendingPrevBuild > 0L &&
            installed.buildNumber > pendingPrevBuild
        // Any one of the three signals counts as an installed update, and that alone is what
        // triggers deleting the cached APK below.
        val didInstallUpdate = pendingCompletedByTime || pendingCompletedByBuild || apkUpgraded

        // The installed snapshot is rewritten on every call, so the next launch compares against
        // this run.
        val editor = sp.edit()
            .putString(SP_INSTALLED_VERSION, installed.versionName)
            .putInt(SP_INSTALLED_BUILD, installed.buildNumber.toInt())

        // An upgrade with no pending update recorded counts as installed but leaves the completion
        // markers and pending entries alone.
        if (didInstallUpdate && (pendingCompletedByTime || pendingCompletedByBuild || (apkUpgraded && hasPendingOta))) {
            val currentCompletedBuild = sp.getInt(SP_OTA_COMPLETED_BUILD, 0)
            val currentCompletedVersion = sp.getString(SP_OTA_COMPLETED_VERSION, null)
            // Only advance the completion markers forward — never roll back.
            if (pendingBuild > currentCompletedBuild) {
                editor.putInt(SP_OTA_COMPLETED_BUILD, pendingBuild)
            }
            // The version advances only when none is stored or compareVersions ranks the pending
            // one above it.
            if (!pendingVersion.isNullOrBlank()) {
                // Never overwrite a higher-or-equal completed version with a lower one.
                val shouldAdvance = currentCompletedVersion.isNullOrBlank() ||
                    VersionComparator.compareVersions(
                        pendingVersion, currentCompletedVersion
                    ) > 0
                if (shouldAdvance) editor.putString(SP_OTA_COMPLETED_VERSION, pendingVersion)
            }
            // The pending entries are cleared even when neither completion marker moved.
            editor.remove(SP_OTA_PENDING_VERSION)
                .remove(SP_OTA_PENDING_BUILD)
                .remove(SP_OTA_PENDING_PREV_UPDATE_TIME)
                .remove(SP_OTA_PENDING_PREV_BUILD)
        }

        // Also clear the "user dismissed this OTA modal" flag once the installed build has
        // reached the dismissed one, so a newer OTA can pop up normally next check.
        if (apkUpgraded) {
            // The range 1..installed excludes the "none" value 0. For example, dismissed 42 with
            // 42 installed clears the dismissal, while dismissed 43 keeps it.
            val dismissedBuild = sp.getInt(SP_OTA_DISMISSED_BUILD, 0)
            if (dismissedBuild in 1..installed.buildNumber.toInt()) {
                editor.remove(SP_OTA_DISMISSED_BUILD).remove(SP_OTA_DISMISSED_VERSION)
            }
        }

        // All bookkeeping changes land in one apply.
        editor.apply()
        if (didInstallUpdate) {
            // Once an update has actually landed, any cached APK is stale.
            AppUpdaterManager.deleteCachedUpdateApk(context)
        }
        return didInstallUpdate
    }

    /** Records that an install-OTA intent is now in progress for this version/build. */
    fun recordPendingOtaInstall(version: String, buildNumber: Int) {
        // Snapshots the current lastUpdateTime and build next to the target so
        // reconcileInstalledUpdate can later detect that the package changed. It must run before
        // the install starts.
        val installed = AppUpdaterManager.getInstalledAppInfo(context)
        sp.edit()
            .putString(SP_OTA_PENDING_VERSION, version)
            .putInt(SP_OTA_PENDING_BUILD, buildNumber)
            .putLong(SP_OTA_PENDING_PREV_UPDATE_TIME, installed.lastUpdateTime)
            .putLong(SP_OTA_PENDING_PREV_BUILD, installed.buildNumber)
            .apply()
    }

    /** Records that the user dismissed the OTA modal for this specific version/build. */
    fun markOtaDismissed(version: String, buildNumber: Int) {
        // Overwrites any earlier dismissal. reconcileInstalledUpdate clears it once the installed
        // build reaches this number.
        sp.edit()
            .putString(SP_OTA_DISMISSED_VERSION, version)
            .putInt(SP_OTA_DISMISSED_BUILD, buildNumber)
            .apply()
    }

    // For these getters, null and 0 mean nothing has been recorded.
    fun getCompletedOtaVersion(): String? = sp.getString(SP_OTA_COMPLETED_VERSION, null)
    fun getCompletedOtaBuild(): Int = sp.getInt(SP_OTA_COMPLETED_BUILD, 0)
    fun getDismissedOtaVersion(): String? = sp.getString(SP_OTA_DISMISSED_VERSION, null)
    fun getDismissedOtaBuild(): Int = sp.getInt(SP_OTA_DISMISSED_BUILD, 0)

    fun getOrCreateGuestSupportId(): String {
        // The id is created once and reused, and a blank stored value is replaced by a new id.
        sp.getString(SP_GUEST_SUPPORT_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val newId = SupportCatalog.generateGuestId()
        sp.edit().putString(SP_GUEST_SUPPORT_ID, newId).apply()
        return newId
    }

    fun getGuestSupportPhone(): String? = sp.getString(SP_GUEST_SUPPORT_PHONE, null)

    fun saveGuestSupportPhone(phone: String) {
        // The sanitized form is what gets stored, so getGuestSupportPhone returns it rather than
        // the raw input.
        sp.edit().putString(SP_GUEST_SUPPORT_PHONE, ValidationUtils.sanitizeBdPhoneNumber(phone)).apply()
    }

    // Returns the new membership. For example, with {"a"}, toggling " a " removes "a" and returns
    // false, and a blank id changes nothing and returns false.
    fun toggleFavoriteGame(gameId: String): Boolean {
        val normalizedId = gameId.trim()
        if (normalizedId.isBlank()) return false
        val current = _favoriteGameIds.value
        val nowFavorite = !current.contains(normalizedId)
        val updated = current.toMutableSet().apply {
            if (nowFavorite) add(normalizedId) else remove(normalizedId)
        }.toSet()
        _favoriteGameIds.value = updated
        // A fresh set is stored each time, and DataStore follows in the background.
        sp.edit().putStringSet(SP_FAVORITE_GAME_IDS, updated).apply()
        scope.launch {
            runCatching {
                context.dataStore.edit { it[KEY_FAVORITE_GAME_IDS] = updated }
            }
        }
        return nowFavorite
    }

    fun mergeFavoriteGameIds(remoteIds: Set<String>) {
        if (remoteIds.isEmpty()) return
        // The merge is a union only and never removes. Blank remote ids are dropped, and unlike
        // toggle the remote ids are not trimmed. For example, {"a"} merged with {"b",""} gives
        // {"a","b"}.
        val merged = (_favoriteGameIds.value + remoteIds.filter { it.isNotBlank() }).toSet()
        // Nothing is written when the union adds nothing new.
        if (merged == _favoriteGameIds.value) return
        _favoriteGameIds.value = merged
        sp.edit().putStringSet(SP_FAVORITE_GAME_IDS, merged).apply()
        scope.launch {
            runCatching { context.dataStore.edit { it[KEY_FAVORITE_GAME_IDS] = merged } }
        }
    }

    fun clearAllFavorites() {
        // Empties favorites in memory and in both stores; this is the only method here that
        // removes more than one favorite at once.
        _favoriteGameIds.value = emptySet()
        sp.edit().putStringSet(SP_FAVORITE_GAME_IDS, emptySet()).apply()
        scope.launch {
            runCatching { context.dataStore.edit { it[KEY_FAVORITE_GAME_IDS] = emptySet() } }
        }
    }

    suspend fun clearSession() {
        // Preserve user's Favorites across logout — design: Favorites are guest-
        // persistent and survive sign-out on a device.
        val preservedFavorites = _favoriteGameIds.value
        // Memory is cleared first so observers see the logged-out state before the disk writes.
        _isLoggedInState.value = false
        _tokenState.value = null
        _sessionCookieState.value = null
        _userState.value = null
        _walletState.value = null
        _savedUsernameState.value = null
        _savedPasswordState.value = null
        // Wipe the session from SharedPreferences; Favorites, the age gate, the guest support id
        // and the OTA bookkeeping stay
        sp.edit()
            .remove(SP_TOKEN).remove(SP_PLAYER_TOKEN_ALIAS).remove(SP_COOKIE)
            .remove(SP_USER).remove(SP_USER_ALIAS).remove(SP_WALLET)
            .remove(SP_USERNAME).remove(SP_PASSWORD).remove(SP_LOGGED_IN).remove(SP_HIDE_BALANCE)
            .putStringSet(SP_FAVORITE_GAME_IDS, preservedFavorites)
            .apply()
        // Wipe DataStore auth keys (Favorites survive)
        context.dataStore.edit { prefs ->
            // Drop everything auth-related
            prefs.remove(KEY_TOKEN)
            prefs.remove(KEY_COOKIE)
            prefs.remove(KEY_USER)
            prefs.remove(KEY_WALLET)
            prefs.remove(KEY_SAVED_USERNAME)
            prefs.remove(KEY_SAVED_PASSWORD)
            prefs.remove(KEY_LOGGED_IN)
            prefs.remove(KEY_HIDE_BALANCE)
            // Restore preserved Favorites after the wipe.
            prefs[KEY_FAVORITE_GAME_IDS] = preservedFavorites
        }
    }
}
