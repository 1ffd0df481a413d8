/*
 * Drives a real OkHttp client with the AppInspect interceptor against a loopback MockWebServer and
 * checks the events the shared runtime records. It covers real exchanges, HTTP errors, connection
 * failures, capture switched off, configuration fallbacks, and short-circuit and override rules.
 * The runtime and configuration are process-wide objects, so each test counts only events added
 * around its own calls, and teardown restores the defaults.
 */
package com.data.appinspect.network.okhttp

import com.data.appinspect.api.AppInspect
import com.data.appinspect.api.AppInspectConfig
import com.data.appinspect.api.AppInspectMockFailureType
import com.data.appinspect.api.AppInspectMockMode
import com.data.appinspect.api.AppInspectMockResponse
import com.data.appinspect.api.AppInspectMockRule
import com.data.appinspect.api.AppInspectMockRuleSet
import com.data.appinspect.api.AppInspectNameValue
import com.data.appinspect.api.AppInspectNetworkEvent
import com.data.appinspect.api.AppInspectNetworkEventOutcome
import com.data.appinspect.api.AppInspectRetentionConfig
import com.data.appinspect.core.AppInspectInspectorRuntime
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AppInspectOkHttpInterceptorTest {
    private val server = MockWebServer()
    private val client = OkHttpClient.Builder().addAppInspectInterceptor().build()

    @BeforeEach
    fun startServer() {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @AfterEach
    fun restore() {
        server.shutdown()
        // Resets global state a test may have changed, so later tests start with capture on,
        // default retention and no mock rules.
        AppInspect.configure(AppInspectConfig())
        AppInspectInspectorRuntime.setMockRuleSet(AppInspectMockRuleSet())
    }

    /**
     * Returns only the events added while block ran by skipping those already present. This needs
     * the calls to finish inside block, which holds because execute is synchronous.
     */
    private fun eventsDuring(block: () -> Unit): List<AppInspectNetworkEvent> {
        val before = AppInspectInspectorRuntime.networkEvents().size
        block()
        return AppInspectInspectorRuntime.networkEvents().drop(before)
    }

    /**
     * Sends a GET to a path on the test server; callers must close or use the returned Response.
     */
    private fun get(path: String, client: OkHttpClient = this.client) =
        client.newCall(Request.Builder().url(server.url(path)).build()).execute()

    @Test
    fun `records a real exchange with its previews and wire headers, and a 404 as an HTTP error`() {
        // The POST receives this 200 JSON body and the following GET the 404.
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("""{"id":7}"""))
        server.enqueue(MockResponse().setResponseCode(404))

        val events = eventsDuring {
            val post = Request.Builder()
                .url(server.url("/items?page=2"))
                .post("""{"name":"a"}""".toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(post).execute().use { assertEquals("""{"id":7}""", it.body!!.string()) }
            get("/missing").close()
        }

        val (exchange, missing) = events
        assertEquals("okhttp", exchange.captureSource)
        assertEquals(AppInspectNetworkEventOutcome.SUCCESS, exchange.outcome)
        assertEquals(200, exchange.statusCode)
        assertEquals(listOf(AppInspectNameValue("page", "2")), exchange.queryParameters)
        assertEquals("""{"name":"a"}""", exchange.requestBody?.textPreview)
        assertEquals("""{"id":7}""", exchange.responseBody?.textPreview)
        // OkHttp adds User-Agent itself, so finding it shows the recorded headers are those sent
        // on the wire, not only those on the built Request.
        assertTrue(exchange.requestHeaders.any { it.name == "User-Agent" && it.value.startsWith("okhttp/") })
        assertEquals(AppInspectNetworkEventOutcome.HTTP_ERROR, missing.outcome)
        assertEquals(404, missing.statusCode)
    }

    @Test
    fun `records a failed exchange and hands the exception to the caller`() {
        // Binds a port and releases it at once, so nothing listens there and the connection is
        // refused.
        val closedPort = ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")).use { it.localPort }

        val events = eventsDuring {
            // The call must both throw ConnectException to the caller and leave one FAILURE event
            // with no status code.
            assertThrows<ConnectException> {
                client.newCall(Request.Builder().url("http://127.0.0.1:$closedPort/down").build()).execute()
            }
        }

        val failed = events.single()
        assertEquals(AppInspectNetworkEventOutcome.FAILURE, failed.outcome)
        assertEquals("ConnectException", failed.failure?.type)
        assertNull(failed.statusCode)
    }

    @Test
    fun `passes calls through unrecorded when capture is switched off`() {
        // With capture off, the call still returns the server's body but adds no event.
        AppInspect.configure(AppInspectConfig(networkCaptureEnabled = false))
        server.enqueue(MockResponse().setBody("plain"))

        val events = eventsDuring { get("/off").use { assertEquals("plain", it.body!!.string()) } }

        assertEquals(emptyList<AppInspectNetworkEvent>(), events)
    }

    @Test
    fun `a blank capture source records okhttp and no body limit falls back to the retention`() {
        // Sets a 4-byte retention limit. The client below passes no limit of its own, so "hello
        // world" is expected to become "hell" with isTruncated true.
        AppInspect.configure(AppInspectConfig(retention = AppInspectRetentionConfig(maxPayloadBytes = 4)))
        // A blank capture source is expected to fall back to "okhttp".
        val configured = OkHttpClient.Builder()
            .addAppInspectInterceptor(AppInspectOkHttpCaptureConfig(captureSource = " ", maxCapturedBodyBytes = null))
            .build()
        server.enqueue(MockResponse().setHeader("Content-Type", "text/plain").setBody("hello world"))

        val event = eventsDuring { get("/config", configured).close() }.single()

        assertEquals("okhttp", event.captureSource)
        assertEquals("hell", event.responseBody?.textPreview)
        assertEquals(true, event.responseBody?.isTruncated)
    }

    @Test
    fun `a short-circuit rule answers without the server and its simulated failure is thrown and recorded`() {
        // Matches /orders in the default SHORT_CIRCUIT mode. Its fake Content-Length of 999 is
        // expected to be dropped from the answer, as asserted below.
        val answer = AppInspectMockRule(
            ruleId = "answer",
            name = "Created order",
            delayMillis = 300L,
            urlContains = "/orders",
            response = AppInspectMockResponse(
                statusCode = 201,
                body = """{"order":1}""",
                contentType = "application/json",
                headers = listOf(
                    AppInspectNameValue("X-Trace", "abc"),
                    AppInspectNameValue("Content-Length", "999"),
                ),
            ),
        )
        val failure = AppInspectMockRule(
            ruleId = "timeout",
            urlContains = "/slow",
            failure = AppInspectMockFailureType.SOCKET_TIMEOUT,
        )
        AppInspectInspectorRuntime.setMockRuleSet(AppInspectMockRuleSet(listOf(answer, failure)))
        // Taken before the calls, so the recorded start must come before the rule's 300 ms delay
        // has run out.
        val startedAt = System.currentTimeMillis()

        val events = eventsDuring {
            get("/orders").use { response ->
                assertEquals(201, response.code)
                assertEquals("""{"order":1}""", response.body!!.string())
                assertEquals("abc", response.header("X-Trace"))
                // The rule's Content-Length is not passed through. Content-Type comes from the
                // response's contentType, and a marker header carries the rule's name.
                assertNull(response.header("Content-Length"))
                assertEquals("application/json", response.header("Content-Type"))
                assertEquals("Created order", response.header(MockMarkerHeader))
            }
            // The SOCKET_TIMEOUT rule makes the call throw SocketTimeoutException.
            assertThrows<SocketTimeoutException> { get("/slow") }
        }

        // Neither call reached the server, as SHORT_CIRCUIT promises.
        assertEquals(0, server.requestCount)
        val (answered, failed) = events
        // Short-circuited answers are recorded under "okhttp-mock" instead of "okhttp".
        assertEquals("okhttp-mock", answered.captureSource)
        assertEquals(201, answered.statusCode)
        assertTrue(answered.requestStartedAtEpochMillis < startedAt + answer.delayMillis)
        assertEquals(AppInspectNetworkEventOutcome.FAILURE, failed.outcome)
        assertEquals("SocketTimeoutException", failed.failure?.type)
    }

    @Test
    fun `an override rule replaces the server's response and keeps its status`() {
        // An OVERRIDE rule with a blank URL piece matches every call, since every URL contains the
        // empty string.
        AppInspectInspectorRuntime.setMockRuleSet(
            AppInspectMockRuleSet(
                listOf(
                    AppInspectMockRule(
                        ruleId = "override",
                        mode = AppInspectMockMode.OVERRIDE,
                        response = AppInspectMockResponse(statusCode = 200, body = "mocked"),
                    ),
                ),
            ),
        )
        server.enqueue(MockResponse().setResponseCode(500).setBody("real"))

        val event = eventsDuring {
            get("/profile").use { response ->
                assertEquals(200, response.code)
                assertEquals("mocked", response.body!!.string())
                // The server's real 500 is still reported in a header while the caller sees the
                // mocked 200.
                assertEquals("500", response.header(MockOriginalStatusHeader))
            }
        }.single()

        // One request reached the server, because OVERRIDE makes the real call before replacing
        // its response.
        assertEquals(1, server.requestCount)
        assertEquals("okhttp-mock-override", event.captureSource)
        assertEquals("mocked", event.responseBody?.textPreview)
    }
}
