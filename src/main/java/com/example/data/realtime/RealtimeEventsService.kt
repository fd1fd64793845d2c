/*
 * Keeps a server-sent events stream open for the current session token and turns each message's
 * data lines into an AccountEvent that is emitted on a shared flow. start launches one
 * reconnecting loop on an IO scope and stop cancels it. With no token, the loop polls every 3
 * seconds. After a failure it waits longer before each retry. The flow has no replay, so a
 * collector only receives events emitted while it is subscribed.
 */
package com.example.data.realtime

import android.util.Log
import com.example.BuildConfig
import com.example.data.model.AccountEvent
import com.example.data.repository.SessionManager
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

class RealtimeEventsService(
    private val sessionManager: SessionManager,
    private val moshi: Moshi
) {
    private val tag = "AppRealtime"
    private val eventAdapter: JsonAdapter<AccountEvent> by lazy { moshi.adapter(AccountEvent::class.java) }

    /**
     * With no replay or extra buffer, emit waits until every current collector has taken the
     * event, and an event emitted while nobody is collecting is lost.
     */
    private val _events = MutableSharedFlow<AccountEvent>()
    val events: SharedFlow<AccountEvent> = _events.asSharedFlow()

    private var job: Job? = null
    // The open stream's call; stop cancels it, so a read blocked on the stream ends at once.
    @Volatile private var call: okhttp3.Call? = null
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val sseClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS) // SSE requires infinite read timeout
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()

    fun start() {
        // Keeps a single loop running, so calling start again while it runs does nothing.
        if (job?.isActive == true) return
        job = scope.launch {
            // The retry wait is counted in seconds and doubles after each failure up to 30, giving
            // waits of 1, 2, 4, 8, 16, 30 and then 30.
            var reconnectDelay = 1L
            while (isActive) {
                // The token is read again on every pass, so a later login is used on the next
                // connection.
                val token = sessionManager.getToken()
                if (token.isNullOrBlank()) {
                    delay(3000)
                    continue
                }
                var response: okhttp3.Response? = null
                try {
                    val request = Request.Builder()
                        .url(BuildConfig.REALTIME_EVENTS_URL)
                        .header("x-client", "mobile")
                        .header("Accept", "text/event-stream")
                        .header("Authorization", "Bearer $token")
                        .build()

                    // Blocks this IO thread, and with a read timeout of zero, reads wait as long
                    // as the server stays silent.
                    response = sseClient.newCall(request).also { call = it }.execute()
                    if (!response.isSuccessful) {
                        Log.w(tag, "SSE connection failed: ${response.code}")
                        response.close()
                        delay(reconnectDelay * 1000)
                        reconnectDelay = minOf(30L, reconnectDelay * 2)
                        continue
                    }

                    // A successful connection resets the wait, so the next drop retries after 1
                    // second.
                    reconnectDelay = 1L // reset
                    val body = response.body?.byteStream()
                    if (body == null) {
                        response.close()
                        continue
                    }
                    val reader = BufferedReader(InputStreamReader(body))

                    var currentDataLines = mutableListOf<String>()
                    var currentEvent: String? = null

                    while (isActive) {
                        // A null line means the server closed the stream, and the outer loop then
                        // reconnects without waiting.
                        val line = reader.readLine() ?: break

                        if (line.startsWith(":")) continue // SSE comment/heartbeat

                        if (line.startsWith("event:")) {
                            currentEvent = line.removePrefix("event:").trim()
                        } else if (line.startsWith("data:")) {
                            currentDataLines.add(line.removePrefix("data:").trim())
                        } else if (line.isBlank()) {
                            // End of SSE message
                            if (currentDataLines.isNotEmpty()) {
                                // Data lines are joined with no separator, so "data: {\"a\":"
                                // followed by "data: 1}" parses as {"a":1}.
                                val dataJson = currentDataLines.joinToString("")
                                try {
                                    val event = eventAdapter.fromJson(dataJson)
                                    if (event != null) {
                                        _events.emit(event)
                                    }
                                } catch (e: Exception) {
                                    Log.w(tag, "Error parsing SSE payload: $dataJson", e)
                                }
                            }
                            // A blank line ends a message, and the state is cleared even when
                            // there was no data so the next message starts empty.
                            currentDataLines.clear()
                            currentEvent = null
                        }
                    }

                    response.close()
                } catch (e: Exception) {
                    response?.close()
                    // Cancellation by stop surfaces here, and because isActive is then false the
                    // log and wait are skipped and the loop ends.
                    if (isActive) {
                        Log.w(tag, "SSE disconnected, reconnecting in ${reconnectDelay}s", e)
                        delay(reconnectDelay * 1000)
                        reconnectDelay = minOf(30L, reconnectDelay * 2)
                    }
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        call?.cancel()
        // Clearing the reference lets a later start launch a fresh loop.
        job = null
    }
}
