/*
 * Captures OkHttp exchanges as inspector network events and applies mock rules to them. The
 * application interceptor snapshots the request, tags the outgoing copy with a wire slot and
 * resolves a mock rule. It then either answers locally (short-circuit), proceeds and swaps the
 * real response for a mocked one (override), or proceeds and records the real response. Every
 * event goes through recordCapturedEvent, which discards any throwable from the runtime so
 * recording cannot fail the host call. I/O exceptions, real or simulated, reach the caller, while
 * other mock failures fall back to the real exchange.
 */
package com.data.appinspect.network.okhttp

import com.data.appinspect.api.AppInspect
import com.data.appinspect.api.AppInspectMockMode
import com.data.appinspect.api.AppInspectMockRule
import com.data.appinspect.api.AppInspectNetworkEvent
import com.data.appinspect.api.AppInspectNetworkEventOutcome
import com.data.appinspect.api.AppInspectNetworkFailure
import com.data.appinspect.api.AppInspectPayloadPreview
import com.data.appinspect.core.AppInspectInspectorRuntime
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * Installs the capturing interceptor at application level and
 * AppInspectOkHttpWireHeaderInterceptor at network level. OkHttp runs network interceptors only
 * for calls that reach the network, after adding its own headers.
 */
public fun OkHttpClient.Builder.addAppInspectInterceptor(
    configuration: AppInspectOkHttpCaptureConfig = AppInspectOkHttpCaptureConfig(),
): OkHttpClient.Builder {
    return addInterceptor(AppInspectOkHttpInterceptor(configuration))
        .addNetworkInterceptor(AppInspectOkHttpWireHeaderInterceptor())
}

/**
 * When slot.capturedHeaders is non-null, those headers replace the ones taken before the call;
 * otherwise the snapshot is returned as is. Query and body are never touched.
 */
internal fun CapturedRequestSnapshot.withWireHeaders(
    slot: AppInspectWireRequestSlot,
): CapturedRequestSnapshot {
    return slot.capturedHeaders?.let { copy(headers = it) } ?: this
}

private const val DefaultCaptureSource = "okhttp"

/**
 * A blank configured source, such as one made only of spaces, falls back to "okhttp".
 */
internal fun AppInspectOkHttpCaptureConfig.resolveCaptureSource(): String {
    return captureSource.ifBlank { DefaultCaptureSource }
}

/**
 * An explicit limit wins over the global retention setting, which is read on every call. Negatives
 * clamp to 0 (for example -5 becomes 0), which makes every body preview omitted by policy.
 */
internal fun AppInspectOkHttpCaptureConfig.resolveMaxCapturedBodyBytes(): Int {
    return (maxCapturedBodyBytes ?: AppInspect.currentConfiguration().retention.maxPayloadBytes).coerceAtLeast(0)
}

/**
 * Uses the monotonic nanoTime clock so wall-clock changes do not skew durations; 2,500,000 ns
 * elapsed gives 2 ms, and a negative difference is clamped to 0.
 */
internal fun elapsedMillisSince(
    startedAtNanos: Long,
): Long {
    return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAtNanos).coerceAtLeast(0L)
}

/**
 * Any throwable from the runtime is discarded, so recording can never fail the intercepted call.
 */
internal fun recordCapturedEvent(
    event: AppInspectNetworkEvent,
) {
    runCatching {
        AppInspectInspectorRuntime.captureNetworkEvent(event)
    }
}

class AppInspectOkHttpInterceptor @JvmOverloads constructor(
    private val configuration: AppInspectOkHttpCaptureConfig = AppInspectOkHttpCaptureConfig()
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // With capture off, the original request passes through untouched: there is no slot tag
        // and no body replay.
        if (!AppInspectInspectorRuntime.isNetworkCaptureEnabled()) {
            return chain.proceed(request)
        }

        // Two clocks are taken: nanoTime for durations, and wall time for the start stamp of
        // failure events and the short-circuit send time.
        val startedAtNanos = System.nanoTime()
        val requestStartedAtMillis = System.currentTimeMillis()
        val maxCapturedBodyBytes = configuration.resolveMaxCapturedBodyBytes()
        // Taken before proceeding, so a replayable request body is written here for the preview
        // ahead of the real write.
        val requestSnapshot = captureRequestSnapshot(
            request = request,
            maxCapturedBodyBytes = maxCapturedBodyBytes
        )
        // A new slot is made for each intercept call, so concurrent calls never share captured
        // headers.
        val wireRequestSlot = AppInspectWireRequestSlot(request.url.toString())
        // The proceeded request carries a slot tag so the headers actually sent
        // on the wire can be read back once the call has been made.
        val wireRequest = request.newBuilder()
            .tag(AppInspectWireRequestSlot::class.java, wireRequestSlot)
            .build()
        // Rules match on the method, the URL, the query list and the body's text preview, which is
        // null whenever the body preview was omitted; any resolution failure means no mock.
        val mockRule = runCatching {
            AppInspectInspectorRuntime.currentMockRuleSet().resolve(
                method = request.method,
                url = request.url.toString(),
                queryParameters = requestSnapshot.queryParameters,
                body = requestSnapshot.body?.textPreview
            )
        }.getOrNull()

        // Short-circuit runs before proceeding; serveShortCircuit never calls proceed, so the rest
        // of the chain, including the network interceptor, is skipped.
        if (mockRule != null && mockRule.mode == AppInspectMockMode.SHORT_CIRCUIT) {
            val shortCircuitResult = runCatching {
                serveShortCircuit(
                    chain = chain,
                    request = request,
                    rule = mockRule,
                    requestSnapshot = requestSnapshot,
                    startedAtNanos = startedAtNanos,
                    sentRequestAtMillis = requestStartedAtMillis
                )
            }
            // A built response returns at once; serveShortCircuit has already recorded the mocked
            // event.
            shortCircuitResult.getOrNull()?.let { return it }
            val shortCircuitException = shortCircuitResult.exceptionOrNull()
            // IOExceptions, including the simulated failure and the cancellation check, are
            // rethrown so callers see an ordinary network error.
            if (shortCircuitException is IOException) {
                throw shortCircuitException
            }
            // Any non-I/O failure in the mock must not break the host request.
            // Fall through to the real call instead.
        }

        return try {
            // The tagged copy is what proceeds down the chain, while the untagged original still
            // supplies the event's method and URL fields.
            val response = chain.proceed(wireRequest)
            // Captured before any override so the preview reflects the real body; peeking leaves
            // that body readable.
            val responseBodyPreview = captureResponseBodyPreview(
                response = response,
                maxCapturedBodyBytes = maxCapturedBodyBytes
            )
            // Merge the headers recorded in the wire slot into the snapshot.
            val finalRequestSnapshot = requestSnapshot.withWireHeaders(wireRequestSlot)

            // Override applies only once a real response exists, unlike short-circuit.
            if (mockRule != null && mockRule.mode == AppInspectMockMode.OVERRIDE) {
                val overridden = runCatching {
                    serveOverride(
                        chain = chain,
                        request = request,
                        rule = mockRule,
                        realResponse = response,
                        requestSnapshot = finalRequestSnapshot,
                        startedAtNanos = startedAtNanos
                    )
                }
                overridden.getOrElse { overrideException ->
                    if (overrideException is IOException) {
                        throw overrideException
                    }
                    // A non-I/O failure while overriding falls back to the real
                    // response, which is recorded here.
                    recordRealEvent(
                        request = request,
                        response = response,
                        responseBodyPreview = responseBodyPreview,
                        requestSnapshot = finalRequestSnapshot,
                        startedAtNanos = startedAtNanos
                    )
                    response
                }
            } else {
                recordRealEvent(
                    request = request,
                    response = response,
                    responseBodyPreview = responseBodyPreview,
                    requestSnapshot = finalRequestSnapshot,
                    startedAtNanos = startedAtNanos
                )
                response
            }
        } catch (exception: Exception) {
            // Failed exchanges are recorded with the wire headers too.
            val finalRequestSnapshot = requestSnapshot.withWireHeaders(wireRequestSlot)
            // Any exception inside the try, including an IOException rethrown from the override
            // path, is recorded as a FAILURE with the wall-clock start from before the call. The
            // type is the simple class name, or the full name when the simple name is blank, as
            // for anonymous classes.
            recordCapturedEvent(
                AppInspectNetworkEvent(
                    captureSource = configuration.resolveCaptureSource(),
                    method = request.method,
                    url = request.url.toString(),
                    scheme = request.url.scheme,
                    host = request.url.host,
                    path = request.url.encodedPath,
                    requestStartedAtEpochMillis = requestStartedAtMillis,
                    durationMillis = elapsedMillisSince(startedAtNanos),
                    outcome = AppInspectNetworkEventOutcome.FAILURE,
                    requestHeaders = finalRequestSnapshot.headers,
                    queryParameters = finalRequestSnapshot.queryParameters,
                    requestBody = finalRequestSnapshot.body,
                    requestContentType = finalRequestSnapshot.contentType,
                    requestBodySizeBytes = finalRequestSnapshot.payloadSizeBytes
                        ?: finalRequestSnapshot.body?.sizeBytes,
                    failure = AppInspectNetworkFailure(
                        type = exception.javaClass.simpleName.ifBlank { exception.javaClass.name },
                        message = exception.message?.takeIf { it.isNotBlank() }
                    )
                )
            )
            // Rethrowing the same instance keeps its type and stack trace for the caller.
            throw exception
        }
    }

    /**
     * Records a real response. The outcome is SUCCESS for 2xx codes per Response.isSuccessful and
     * HTTP_ERROR otherwise, and the start time is rebuilt as now minus elapsed. The response size
     * prefers the declared length and falls back to the preview's size when the length is -1.
     */
    private fun recordRealEvent(
        request: Request,
        response: Response,
        responseBodyPreview: AppInspectPayloadPreview?,
        requestSnapshot: CapturedRequestSnapshot,
        startedAtNanos: Long
    ) {
        recordCapturedEvent(
            AppInspectNetworkEvent(
                captureSource = configuration.resolveCaptureSource(),
                method = request.method,
                url = request.url.toString(),
                scheme = request.url.scheme,
                host = request.url.host,
                path = request.url.encodedPath,
                protocol = response.protocol.toString(),
                requestStartedAtEpochMillis = System.currentTimeMillis() - elapsedMillisSince(startedAtNanos),
                durationMillis = elapsedMillisSince(startedAtNanos),
                outcome = if (response.isSuccessful) {
                    AppInspectNetworkEventOutcome.SUCCESS
                } else {
                    AppInspectNetworkEventOutcome.HTTP_ERROR
                },
                statusCode = response.code,
                requestHeaders = requestSnapshot.headers,
                queryParameters = requestSnapshot.queryParameters,
                responseHeaders = response.headers.toAppInspectEntries(),
                requestBody = requestSnapshot.body,
                responseBody = responseBodyPreview,
                requestContentType = requestSnapshot.contentType,
                responseContentType = response.body?.contentType()?.toString(),
                requestBodySizeBytes = requestSnapshot.payloadSizeBytes
                    ?: requestSnapshot.body?.sizeBytes,
                responseBodySizeBytes = response.body?.contentLength()
                    ?.takeIf { it >= 0L }
                    ?: responseBodyPreview?.sizeBytes
            )
        )
    }

    /**
     * Short-circuits the exchange: the real call is never made and a locally
     * built response is returned.
     */
    private fun serveShortCircuit(
        chain: Interceptor.Chain,
        request: Request,
        rule: AppInspectMockRule,
        requestSnapshot: CapturedRequestSnapshot,
        startedAtNanos: Long,
        sentRequestAtMillis: Long
    ): Response {
        // Cancellation is checked after the delay, so a call canceled while waiting throws
        // IOException("Canceled") here, records no event, and is rethrown by intercept.
        awaitMockDelay(chain, rule.delayMillis)

        if (isCallCanceled(chain)) {
            throw IOException("Canceled")
        }

        // mockFailureException yields an IOException or null; the failure is recorded here before
        // being thrown, because intercept only rethrows it.
        val simulatedFailure = mockFailureException(rule)
        if (simulatedFailure != null) {
            recordMockFailure(
                request = request,
                rule = rule,
                failure = simulatedFailure,
                captureSource = MockCaptureSource,
                requestSnapshot = requestSnapshot,
                startedAtNanos = startedAtNanos
            )
            throw simulatedFailure
        }

        // With no real exchange, the protocol is fixed to HTTP/1.1, the send time is the
        // wall-clock start from intercept, and no original status is passed.
        val synthetic = buildMockedResponse(
            request = request,
            rule = rule,
            protocol = Protocol.HTTP_1_1,
            sentRequestAtMillis = sentRequestAtMillis,
            receivedResponseAtMillis = System.currentTimeMillis(),
            originalStatusCode = null
        )
        // Recorded under MockCaptureSource instead of the configured capture source.
        recordMockedEvent(
            request = request,
            rule = rule,
            mockedResponse = synthetic,
            captureSource = MockCaptureSource,
            requestSnapshot = requestSnapshot,
            startedAtNanos = startedAtNanos
        )
        return synthetic
    }

    /**
     * Overrides a real exchange: the real response is closed and replaced by a
     * mocked one built with its protocol, send time and status code.
     */
    private fun serveOverride(
        chain: Interceptor.Chain,
        request: Request,
        rule: AppInspectMockRule,
        realResponse: Response,
        requestSnapshot: CapturedRequestSnapshot,
        startedAtNanos: Long
    ): Response {
        // This delay runs after the real response has arrived, so it adds to the recorded
        // duration; unlike short-circuit, cancellation is not checked here.
        awaitMockDelay(chain, rule.delayMillis)

        val simulatedFailure = mockFailureException(rule)
        if (simulatedFailure != null) {
            // The real response is closed before the simulated failure is thrown, since nothing
            // will read it and an unclosed OkHttp response holds its connection.
            realResponse.close()
            recordMockFailure(
                request = request,
                rule = rule,
                failure = simulatedFailure,
                captureSource = MockOverrideCaptureSource,
                requestSnapshot = requestSnapshot,
                startedAtNanos = startedAtNanos
            )
            throw simulatedFailure
        }

        // Built before the real response is closed, reading its protocol, send time and status
        // code.
        val synthetic = buildMockedResponse(
            request = request,
            rule = rule,
            protocol = realResponse.protocol,
            sentRequestAtMillis = realResponse.sentRequestAtMillis,
            receivedResponseAtMillis = System.currentTimeMillis(),
            originalStatusCode = realResponse.code
        )
        realResponse.close()
        // Recorded under MockOverrideCaptureSource; the real body preview captured in intercept is
        // not part of this event.
        recordMockedEvent(
            request = request,
            rule = rule,
            mockedResponse = synthetic,
            captureSource = MockOverrideCaptureSource,
            requestSnapshot = requestSnapshot,
            startedAtNanos = startedAtNanos
        )
        return synthetic
    }

    /**
     * Takes the mocked body from the rule's text rather than from the synthetic response's stream,
     * which leaves that body unread for the caller. The size is the UTF-8 byte count ("héllo" is 6
     * bytes), and a blank rule content type is stored as null.
     */
    private fun recordMockedEvent(
        request: Request,
        rule: AppInspectMockRule,
        mockedResponse: Response,
        captureSource: String,
        requestSnapshot: CapturedRequestSnapshot,
        startedAtNanos: Long
    ) {
        val mockBody = rule.response.body
        recordCapturedEvent(
            AppInspectNetworkEvent(
                captureSource = captureSource,
                method = request.method,
                url = request.url.toString(),
                scheme = request.url.scheme,
                host = request.url.host,
                path = request.url.encodedPath,
                protocol = mockedResponse.protocol.toString(),
                requestStartedAtEpochMillis = System.currentTimeMillis() - elapsedMillisSince(startedAtNanos),
                durationMillis = elapsedMillisSince(startedAtNanos),
                outcome = if (mockedResponse.isSuccessful) {
                    AppInspectNetworkEventOutcome.SUCCESS
                } else {
                    AppInspectNetworkEventOutcome.HTTP_ERROR
                },
                statusCode = mockedResponse.code,
                requestHeaders = requestSnapshot.headers,
                queryParameters = requestSnapshot.queryParameters,
                responseHeaders = mockedResponse.headers.toAppInspectEntries(),
                requestBody = requestSnapshot.body,
                responseBody = AppInspectPayloadPreview(
                    textPreview = mockBody,
                    sizeBytes = mockBody.toByteArray(Charsets.UTF_8).size.toLong(),
                    contentType = rule.response.contentType.takeIf { it.isNotBlank() }
                ),
                requestContentType = requestSnapshot.contentType,
                responseContentType = rule.response.contentType.takeIf { it.isNotBlank() },
                requestBodySizeBytes = requestSnapshot.payloadSizeBytes
                    ?: requestSnapshot.body?.sizeBytes,
                responseBodySizeBytes = mockBody.toByteArray(Charsets.UTF_8).size.toLong()
            )
        )
    }

    /**
     * Records a simulated failure with no status, protocol or response fields; the message names
     * the rule through mockRuleLabel instead of using the exception's own message.
     */
    private fun recordMockFailure(
        request: Request,
        rule: AppInspectMockRule,
        failure: IOException,
        captureSource: String,
        requestSnapshot: CapturedRequestSnapshot,
        startedAtNanos: Long
    ) {
        recordCapturedEvent(
            AppInspectNetworkEvent(
                captureSource = captureSource,
                method = request.method,
                url = request.url.toString(),
                scheme = request.url.scheme,
                host = request.url.host,
                path = request.url.encodedPath,
                requestStartedAtEpochMillis = System.currentTimeMillis() - elapsedMillisSince(startedAtNanos),
                durationMillis = elapsedMillisSince(startedAtNanos),
                outcome = AppInspectNetworkEventOutcome.FAILURE,
                requestHeaders = requestSnapshot.headers,
                queryParameters = requestSnapshot.queryParameters,
                requestBody = requestSnapshot.body,
                requestContentType = requestSnapshot.contentType,
                requestBodySizeBytes = requestSnapshot.payloadSizeBytes
                    ?: requestSnapshot.body?.sizeBytes,
                failure = AppInspectNetworkFailure(
                    type = failure.javaClass.simpleName.ifBlank { failure.javaClass.name },
                    message = "Simulated by AppInspect mock '${mockRuleLabel(rule)}'"
                )
            )
        )
    }

}
