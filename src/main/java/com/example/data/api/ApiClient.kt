package com.example.data.api

import com.example.BuildConfig
import com.example.data.model.ApiResponse
import com.example.data.repository.SessionManager
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class ApiClient(private val sessionManager: SessionManager) {
    private val _authExpiredFlow = MutableSharedFlow<AuthExpiredEvent>()
    val authExpiredFlow = _authExpiredFlow.asSharedFlow()
    private val scope = CoroutineScope(Dispatchers.IO)
    private val isReauthenticating = AtomicBoolean(false)

    companion object {
        val BASE_URL: String = BuildConfig.API_BASE_URL
    }

    private fun performSilentReLogin(username: String, pass: String): Boolean {
        return try {
            val bodyJson = JSONObject().apply {
                put("username", username)
                put("identifier", username)
                put("phone", username)
                put("password", pass)
                put("forceLogout", true)
            }
            val request = Request.Builder()
                .url(BASE_URL + "auth/login")
                .post(bodyJson.toString().toRequestBody("application/json".toMediaTypeOrNull()))
                .header("x-client", "mobile")
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .build()
            
            rawHttpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // Keep the new token, then the cookie
                    val newToken = tokenFrom(response.body?.string() ?: "")
                    if (!newToken.isNullOrBlank()) {
                        runBlocking { sessionManager.saveToken(newToken) }
                    }
                    response.headers("Set-Cookie").forEach { cookieHeader ->
                        if (cookieHeader.contains("ps_player_session=")) {
                            val sessionVal = cookieHeader.substringAfter("ps_player_session=").substringBefore(";")
                            if (sessionVal.isNotBlank()) {
                                sessionManager.saveSessionCookie(sessionVal)
                            }
                        }
                    }
                    // The jar takes the new cookies too, or the retry would carry its old one.
                    persistentCookieJar.saveFromResponse(request.url, Cookie.parseAll(request.url, response.headers))
                    true
                } else {
                    // The saved credentials no longer log in: the session is gone.
                    val error = parseApiError(response.body?.string(), response.code)
                    scope.launch { _authExpiredFlow.emit(AuthExpiredEvent(error.errorCode, error.errorMessage)) }
                    false
                }
            }
        } catch (e: Exception) {
            false
        }
    }

    // The token of a login reply: data.token, else a root token.
    private fun tokenFrom(bodyString: String): String? {
        if (bodyString.isNotEmpty() && bodyString.contains("\"token\"")) {
            try {
                val json = JSONObject(bodyString)
                var extracted: String? = null
                
                if (json.has("data") && json.optJSONObject("data")
                        ?.has("token") == true) {
                    extracted = json.getJSONObject("data").getString("token")
                } else if (json.has("token")) {
                    extracted = json.getString("token")
                }
                return extracted
            } catch (e: Exception) {
                // Ignore
            }
        }
        return null
    }

    val moshi: Moshi = Moshi.Builder()
        // Replies typed ApiResponse<Unit> (logout, change password): whatever data holds is skipped.
        .add(Unit::class.java, UnitJsonAdapter)
        .add(KotlinJsonAdapterFactory())
        .build()

    // Cookies kept in memory per host; concurrent so parallel calls can update it safely.
    private val inMemoryCookies = java.util.concurrent.ConcurrentHashMap<String, MutableMap<String, Cookie>>()

    // raw HttpClient to perform silent background re-logins
    private val rawHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val persistentCookieJar = object : okhttp3.CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // Atomic create-if-absent: if another thread raced us here, its map is used.
            val domainCookies = inMemoryCookies.getOrPut(url.host) { java.util.concurrent.ConcurrentHashMap<String, Cookie>() }
            for (cookie in cookies) {
                domainCookies[cookie.name] = cookie
                if (cookie.name == "ps_player_session") {
                    sessionManager.saveSessionCookie(cookie.value)
                }
            }
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val domainCookies = inMemoryCookies[url.host] ?: mutableMapOf()
            val list = mutableListOf<Cookie>()
            list.addAll(domainCookies.values)
            
            // Explicitly append the stored cookie if it exists and is not present in memory!
            val diskCookie = sessionManager.getSessionCookie()
            if (!diskCookie.isNullOrBlank()) {
                val hasInMemory = list.any { it.name == "ps_player_session" }
                if (!hasInMemory) {
                    try {
                        val parsed = Cookie.Builder()
                            .domain(url.host)
                            .name("ps_player_session")
                            .value(diskCookie)
                            .path("/")
                            .build()
                        list.add(parsed)
                    } catch (e: Exception) {
                        // Ignore parse failures
                    }
                }
            }
            return list
        }

    }

    private val authInterceptor = Interceptor { chain ->
        val originalRequest = chain.request()

        // Build automatic request headers and inject session metrics if they exist
        val requestBuilder = originalRequest.newBuilder()
            .header("x-client", "mobile")
            .header("Accept", "application/json")
            
        val token = sessionManager.getToken()
        if (!token.isNullOrBlank()) {
            requestBuilder.header("Authorization", "Bearer $token")
        }
        
        val userId = sessionManager.getUserId()
        if (!userId.isNullOrBlank()) {
            requestBuilder.header("x-user-id", userId)
        }
        
        val manualCookie = sessionManager.getSessionCookie()
        if (!manualCookie.isNullOrBlank()) {
            requestBuilder.header("Cookie", "ps_player_session=$manualCookie")
        }
        
        val requestWithHeaders = requestBuilder.build()
        val response = chain.proceed(requestWithHeaders)

        // Intercept Set-Cookie directly to immediately update the session cookie in SessionManager for subsequent requests
        val cookieHeaders = response.headers("Set-Cookie")
        for (header in cookieHeaders) {
            if (header.contains("ps_player_session=")) {
                val psValue = header.substringAfter("ps_player_session=").substringBefore(";")
                if (psValue.isNotBlank()) {
                    sessionManager.saveSessionCookie(psValue)
                }
            }
        }

        val requestPath = originalRequest.url.encodedPath
        val isAuthReq = requestPath.contains("auth/login") || requestPath.contains("auth/register") || requestPath.contains("auth/player")

        // Silent Re-login Mechanism
        if (response.code == 401 && !requestPath.contains("auth/login") && !requestPath.contains("auth/register")) {
            val savedUser = sessionManager.getSavedUsername()
            val savedPass = sessionManager.getSavedPassword()
            
            if (!savedUser.isNullOrBlank() && !savedPass.isNullOrBlank()) {
                if (isReauthenticating.compareAndSet(false, true)) {
                    try {
                        val reLoginSuccess = performSilentReLogin(savedUser, savedPass)
                        if (reLoginSuccess) {
                            response.close()
                            val updatedSessionCookie = sessionManager.getSessionCookie()
                            val retryBuilder = originalRequest.newBuilder()
                                .header("x-client", "mobile")
                                .header("Accept", "application/json")
                                
                            val newToken = sessionManager.getToken()
                            if (!newToken.isNullOrBlank()) {
                                retryBuilder.header("Authorization", "Bearer $newToken")
                            }
                            
                            val newUserId = sessionManager.getUserId()
                            if (!newUserId.isNullOrBlank()) {
                                retryBuilder.header("x-user-id", newUserId)
                            }
                            
                            if (!updatedSessionCookie.isNullOrBlank()) {
                                retryBuilder.header("Cookie", "ps_player_session=$updatedSessionCookie")
                            }
                            // The 401 is closed now, so a failed retry fails the call with its own error.
                            return@Interceptor chain.proceed(retryBuilder.build())
                        }
                    } finally {
                        isReauthenticating.set(false)
                    }
                }
            }
            return@Interceptor response
        }

        // If not an auth request, just return the standard response
        if (!isAuthReq) return@Interceptor response

        // For auth requests, pick up a new token from the response body
        var bodyString = ""
        
        val responseBody = response.body
        bodyString = responseBody?.string() ?: ""
        
        val extracted = tokenFrom(bodyString)
        if (!extracted.isNullOrBlank() && extracted != token) {
            scope.launch {
                sessionManager.saveToken(extracted)
            }
        }

        // Return a fresh response to allow downstream converters to also read the body safely
        val contentType = responseBody?.contentType() ?: "application/json".toMediaTypeOrNull()
        response.newBuilder()
            .body(bodyString.toResponseBody(contentType))
            .build()
    }

    // Main-app API dispatcher with generous ceilings for parallel requests.
    private val apiDispatcher = okhttp3.Dispatcher().apply {
        maxRequests = 48
        maxRequestsPerHost = 16
    }

    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .dispatcher(apiDispatcher)
        // Prefer HTTP/2 so many small calls can share one connection.
        .protocols(listOf(okhttp3.Protocol.HTTP_2, okhttp3.Protocol.HTTP_1_1))
        // Bigger warm pool + ping so parallel requests reuse warm connections and dead ones
        // are detected instead of hanging.
        .connectionPool(okhttp3.ConnectionPool(16, 5, java.util.concurrent.TimeUnit.MINUTES))
        .pingInterval(30, java.util.concurrent.TimeUnit.SECONDS)
        .cookieJar(persistentCookieJar)
        .addInterceptor(authInterceptor)
        // Retry on connection failure and bound every phase so nothing can hang indefinitely.
        .retryOnConnectionFailure(true)
        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(25, java.util.concurrent.TimeUnit.SECONDS)
        .writeTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    val api: WinBateApi = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(WinBateApi::class.java)
    /**
     * The ApiException of a failed reply: a 2xx whose body says success=false keeps the body's
     * error (or message) and code; any other failure goes through parseApiError.
     */
    fun errorOf(response: Response<out ApiResponse<*>>): ApiException {
        val body = response.body()
        if (response.isSuccessful && body != null && !body.success) {
            val message = body.error?.takeIf { it.isNotBlank() } ?: body.message?.takeIf { it.isNotBlank() }
            return ApiException(
                statusCode = response.code(),
                errorMessage = message ?: "Request failed (${response.code()})",
                errorCode = body.errorCode ?: body.code,
                activeDeviceIp = body.activeDevice?.ip,
                activeDeviceLastActive = body.activeDevice?.lastActive
            )
        }
        return parseApiError(response.errorBody()?.string(), response.code())
    }

    /**
     * Extract structured error fields from the raw body of a non-2xx response: `error`
     * (or `message`), `errorCode` (or `code`) and, if present, the active device's
     * IP / lastActive. Never throws.
     */
    fun parseApiError(responseBodyString: String?, statusCode: Int): ApiException {
        if (responseBodyString.isNullOrBlank()) {
            return ApiException(statusCode, "Request failed ($statusCode)")
        }
        return try {
            val json = JSONObject(responseBodyString)
            val error = json.optString("error").ifEmpty { json.optString("message") }
            val errorCode = json.optString("errorCode").ifEmpty { json.optString("code") }
            
            var activeIp: String? = null
            var activeLastActive: Long? = null
            
            // Details of the currently active device, if any
            if (json.has("activeDevice")) {
                val activeDevice = json.optJSONObject("activeDevice")
                activeIp = activeDevice?.optString("ip")
                activeLastActive = activeDevice?.optLong("lastActive")
            }
            
            ApiException(
                statusCode = statusCode,
                errorMessage = error.ifBlank { "Request failed ($statusCode)" },
                errorCode = errorCode.ifEmpty { null },
                activeDeviceIp = activeIp,
                activeDeviceLastActive = activeLastActive
            )
        } catch (e: Exception) {
            ApiException(
                statusCode = statusCode,
                errorMessage = "Request failed ($statusCode)"
            )
        }
    }
}

/** Reads any JSON value as Unit (it is skipped) and writes Unit as null. */
private object UnitJsonAdapter : JsonAdapter<Unit>() {
    override fun fromJson(reader: JsonReader) = reader.skipValue()

    override fun toJson(writer: JsonWriter, value: Unit?) {
        writer.nullValue()
    }
}
