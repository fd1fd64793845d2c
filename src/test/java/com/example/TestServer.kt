package com.example

import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * The server that the tests control, listening where BuildConfig points the app (the system
 * property winbate.server, which the build sets to a free port). Each test sets the answers with
 * [on] after [reset]; a request with no answer gets 404. Robolectric tests share it within one
 * sandbox, so they must not change the sandbox (GraphicsMode and the like).
 */
object TestServer {
    private val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    private val server: MockWebServer by lazy {
        MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    requests += request
                    val path = request.requestUrl?.encodedPath.orEmpty()
                    val handler = routes["${request.method} $path"]
                    return handler?.invoke(request) ?: MockResponse().setResponseCode(404)
                }
            }
            start(URI(System.getProperty("winbate.server")).port)
        }
    }

    /** The origin the app calls, e.g. http://127.0.0.1:PORT. */
    val origin: String get() = server.url("/").toString().trimEnd('/')

    fun reset() {
        server.url("/")
        routes.clear()
        requests.clear()
    }

    /** Answers METHOD path (without the query), e.g. on("GET", "/api/v1/mobile/config") { json("{}") }. */
    fun on(method: String, path: String, respond: (RecordedRequest) -> MockResponse) {
        routes["$method $path"] = respond
    }

    fun json(body: String, code: Int = 200): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    /** The requests made to METHOD path so far. */
    fun calls(method: String, path: String): List<RecordedRequest> =
        requests.filter { it.method == method && it.requestUrl?.encodedPath == path }
}
