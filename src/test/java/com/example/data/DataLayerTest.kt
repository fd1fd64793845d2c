/*
 * Base for the data-layer tests. Before each test it clears the server's replies and the stored
 * session, then builds a new SessionManager, ApiClient and repository in the same order the app
 * wires them, so no state leaks between tests. Subclasses script replies with on(), read back
 * requests with only(), and catch expected failures with apiError(); all paths are relative to
 * /api/v1/.
 */
package com.example.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.TestServer
import com.example.clearSessionStore
import com.example.data.api.ApiClient
import com.example.data.api.ApiException
import com.example.data.model.Player
import com.example.data.model.Wallet
import com.example.data.repository.SessionManager
import com.example.data.repository.WinBateRepository
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.junit.Before

/**
 * The data layer built as the app builds it, against [TestServer], on an empty session.
 */
abstract class DataLayerTest {
    val ctx: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var sm: SessionManager
    lateinit var api: ApiClient
    lateinit var repo: WinBateRepository

    @Before
    fun freshDataLayer() = runBlocking {
        TestServer.reset()
        clearSessionStore()
        sm = SessionManager(ctx)
        api = ApiClient(sm)
        repo = WinBateRepository(sm, api)
    }

    /** A signed-in player with 500 in cash, as a login leaves the session. */
    fun signIn() = runBlocking { sm.saveSession("tok1", PLAYER, Wallet(cashBalance = 500.0)) }

    /**
     * Fails the test unless exactly one request matched the method and path.
     */
    fun only(method: String, path: String): RecordedRequest = TestServer.calls(method, "/api/v1/$path").single()

    /** Answers METHOD /api/v1/path with a JSON body. */
    fun on(method: String, path: String, code: Int = 200, json: (RecordedRequest) -> String) =
        TestServer.on(method, "/api/v1/$path") { TestServer.json(json(it), code) }

    /**
     * Returns the ApiException the block throws, while other exceptions propagate. fail() always
     * throws, so the throw after it is never reached and only ends the function without a return
     * value.
     */
    inline fun apiError(block: () -> Unit): ApiException {
        try { block() } catch (e: ApiException) { return e }
        fail("no ApiException")
        throw AssertionError()
    }

    companion object {
        val PLAYER = Player("p1", username = "rahim", name = "Rahim", phone = "01712345678")
        /**
         * JSON form of PLAYER, for use in server replies.
         */
        const val USER = """{"id":"p1","username":"rahim","name":"Rahim","phone":"01712345678"}"""
    }
}
