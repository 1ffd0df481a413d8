/*
 * Simulates an app whose OkHttp client carries the AppInspect interceptor. It calls a local
 * MockWebServer and a closed port, with two mock rules installed in the shared runtime, then
 * prints one line per recorded event. Order matters: responses are queued, rules are set and the
 * client is built before the calls run one after another, and the events are read only after the
 * calls finish.
 */
package com.data.appinspect.example

import com.data.appinspect.api.AppInspectMockMode
import com.data.appinspect.api.AppInspectMockResponse
import com.data.appinspect.api.AppInspectMockRule
import com.data.appinspect.api.AppInspectMockRuleSet
import com.data.appinspect.api.AppInspectPayloadPreview
import com.data.appinspect.core.AppInspectInspectorRuntime
import com.data.appinspect.network.okhttp.addAppInspectInterceptor
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

/** Plays an app that adds AppInspect to its OkHttp client, then prints what AppInspect captured. */
fun main() {
    val backend = MockWebServer()
    backend.start(InetAddress.getByName("127.0.0.1"), 0)
    // MockWebServer serves queued responses in order, one per request that reaches it. /items gets
    // this 200, /orders the 201, /missing the 404 and /profile the 500, because the short-circuit
    // /flags rule answers locally and takes none.
    backend.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("""{"items":[1,2]}"""))
    backend.enqueue(MockResponse().setResponseCode(201).setHeader("Content-Type", "application/json").setBody("""{"id":7}"""))
    backend.enqueue(MockResponse().setResponseCode(404))
    backend.enqueue(MockResponse().setResponseCode(500).setBody("profile service down"))

    // Installed before any call so every request below sees these rules. /flags uses the default
    // SHORT_CIRCUIT mode, while /profile still goes to the server and its 500 is replaced by the
    // mocked body.
    AppInspectInspectorRuntime.setMockRuleSet(
        AppInspectMockRuleSet(
            listOf(
                AppInspectMockRule(
                    ruleId = "flags",
                    urlContains = "/flags",
                    response = AppInspectMockResponse(body = """{"darkMode":true}""", contentType = "application/json"),
                ),
                AppInspectMockRule(
                    ruleId = "profile",
                    mode = AppInspectMockMode.OVERRIDE,
                    urlContains = "/profile",
                    response = AppInspectMockResponse(body = """{"name":"Ada"}""", contentType = "application/json"),
                ),
            ),
        ),
    )

    val client = OkHttpClient.Builder().addAppInspectInterceptor().build()
    val json = "application/json".toMediaType()
    // Binds a free loopback port and closes the socket at once, so the /offline call normally
    // meets a refused connection and lands in the catch below.
    val closedPort = ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    val requests = listOf(
        Request.Builder().url(backend.url("/items?page=2")).build(),
        Request.Builder().url(backend.url("/orders")).post("""{"item":1}""".toRequestBody(json)).build(),
        Request.Builder().url(backend.url("/missing")).build(),
        Request.Builder().url(backend.url("/flags")).build(),
        Request.Builder().url(backend.url("/profile")).build(),
        Request.Builder().url("http://127.0.0.1:$closedPort/offline").build(),
    )
    for (request in requests) {
        try {
            client.newCall(request).execute().close()
        } catch (exception: IOException) {
            println("call to ${request.url} failed: $exception")
        }
    }
    backend.shutdown()

    // A null preview prints as "-", and a preview without text prints only its capture state.
    fun AppInspectPayloadPreview?.describe() = this?.let { "${it.captureState} ${it.textPreview.orEmpty()}" } ?: "-"
    for (event in AppInspectInspectorRuntime.networkEvents()) {
        println(
            "${event.captureSource} ${event.method} ${event.url} ${event.outcome} ${event.statusCode ?: "-"} " +
                "${event.failure?.type ?: "-"} request=[${event.requestBody.describe()}] response=[${event.responseBody.describe()}]",
        )
    }
}
