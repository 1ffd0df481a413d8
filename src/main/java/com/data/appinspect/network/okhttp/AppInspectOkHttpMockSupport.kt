/*
 * Turns an AppInspectMockRule into what an OkHttp interceptor needs to fake a call.
 * buildMockedResponse synthesizes a Response from the rule's status, body, content type and
 * headers, then tags it with the marker header and, when given, the original status.
 * mockFailureException maps the rule's failure type to an exception for the caller to throw
 * instead. awaitMockDelay sleeps in cancel-aware slices. mockRuleLabel supplies the name used in
 * the marker header and in exception messages.
 */
package com.data.appinspect.network.okhttp

import com.data.appinspect.api.AppInspectMockFailureType
import com.data.appinspect.api.AppInspectMockRule
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Locale
import kotlin.math.min
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Set on every synthesized response to the label from mockRuleLabel.
 */
internal const val MockMarkerHeader = "X-AppInspect-Mock"

/**
 * Carries originalStatusCode as decimal text, and only when one is passed.
 */
internal const val MockOriginalStatusHeader = "X-AppInspect-Mock-Original-Status"

internal const val MockCaptureSourcePrefix = "okhttp-mock"

internal const val MockCaptureSource = "okhttp-mock"

internal const val MockOverrideCaptureSource = "okhttp-mock-override"

/**
 * Rule headers (compared lowercase) that are not copied onto the synthesized response, leaving
 * body framing to OkHttp.
 */
internal val MockStrippedResponseHeaders: Set<String> = setOf(
    "content-length",
    "content-encoding",
    "transfer-encoding",
)

/**
 * Split artificial mock delay into small slices so a canceled [Interceptor.Chain] call is noticed
 * promptly instead of sleeping for the full configured delay.
 */
private const val MockDelaySliceMillis = 100L

internal fun buildMockedResponse(
    request: Request,
    rule: AppInspectMockRule,
    protocol: Protocol,
    sentRequestAtMillis: Long,
    receivedResponseAtMillis: Long,
    originalStatusCode: Int?,
): Response {
    // A blank content type becomes null, so the body has no media type and no Content-Type header
    // is added below. A non-blank value that does not parse still gives a null mediaType, but it
    // is still written as the header.
    val contentType = rule.response.contentType.trim().takeIf { it.isNotEmpty() }
    val mediaType = contentType?.toMediaTypeOrNull()
    val builder = Response.Builder()
        .request(request)
        .protocol(protocol)
        .code(rule.response.statusCode)
        .message(httpStatusMessage(rule.response.statusCode))
        .body(rule.response.body.toResponseBody(mediaType))
        .sentRequestAtMillis(sentRequestAtMillis)
        .receivedResponseAtMillis(receivedResponseAtMillis)

    // Header names are trimmed before matching and adding, while values are kept as given. Because
    // addHeader appends, repeated names stay as separate entries.
    rule.response.headers
        .filterNot { it.name.trim().lowercase(Locale.ROOT) in MockStrippedResponseHeaders }
        .forEach { builder.addHeader(it.name.trim(), it.value) }

    // Any Content-Type the rule lists, in any case, wins over the rule's contentType field.
    if (contentType != null &&
        rule.response.headers.none { it.name.trim().equals("Content-Type", ignoreCase = true) }
    ) {
        builder.header("Content-Type", contentType)
    }

    // header() replaces same-named values, so a rule header with this name is overwritten by the
    // label.
    builder.header(MockMarkerHeader, mockRuleLabel(rule))

    originalStatusCode?.let {
        builder.header(MockOriginalStatusHeader, it.toString())
    }

    return builder.build()
}

/**
 * NONE yields null so the caller proceeds normally. Otherwise the exception is returned rather
 * than thrown. SocketTimeoutException is itself an IOException.
 */
internal fun mockFailureException(rule: AppInspectMockRule): IOException? {
    val label = mockRuleLabel(rule)
    return when (rule.failure) {
        AppInspectMockFailureType.NONE -> null
        AppInspectMockFailureType.IO_EXCEPTION -> {
            IOException("Simulated network failure from AppInspect mock '$label'")
        }
        AppInspectMockFailureType.SOCKET_TIMEOUT -> {
            SocketTimeoutException("Simulated timeout from AppInspect mock '$label'")
        }
    }
}

/**
 * A whitespace-only name falls back to ruleId, while a name of " login " gives "login".
 */
internal fun mockRuleLabel(rule: AppInspectMockRule): String =
    rule.name.trim().takeIf(String::isNotEmpty) ?: rule.ruleId

/**
 * Sleeps for [delayMillis] on the current thread in slices of [MockDelaySliceMillis], returning
 * early once the call is canceled or the thread is interrupted.
 */
internal fun awaitMockDelay(chain: Interceptor.Chain, delayMillis: Long) {
    // Zero or negative delays return at once, without checking cancellation.
    if (delayMillis <= 0L) return

    var remaining = delayMillis
    // For example, 250 ms sleeps for 100, then 100, then 50, checking cancellation before each
    // slice.
    while (remaining > 0L) {
        if (isCallCanceled(chain)) return

        val slice = min(remaining, MockDelaySliceMillis)
        try {
            Thread.sleep(slice)
        } catch (interrupted: InterruptedException) {
            // Restores the interrupt flag that the exception cleared, so callers further up still
            // see it. The rest of the delay is skipped.
            Thread.currentThread().interrupt()
            return
        }
        remaining -= slice
    }
}

/**
 * Any exception while reading the call counts as not canceled, so the delay continues.
 */
internal fun isCallCanceled(chain: Interceptor.Chain): Boolean =
    runCatching { chain.call().isCanceled() }.getOrDefault(false)

/** Minimal HTTP status phrases for synthesized responses. */
internal fun httpStatusMessage(code: Int): String = when (code) {
    200 -> "OK"
    201 -> "Created"
    202 -> "Accepted"
    204 -> "No Content"
    301 -> "Moved Permanently"
    302 -> "Found"
    304 -> "Not Modified"
    400 -> "Bad Request"
    401 -> "Unauthorized"
    403 -> "Forbidden"
    404 -> "Not Found"
    405 -> "Method Not Allowed"
    408 -> "Request Timeout"
    409 -> "Conflict"
    418 -> "I'm a teapot"
    422 -> "Unprocessable Entity"
    429 -> "Too Many Requests"
    500 -> "Internal Server Error"
    501 -> "Not Implemented"
    502 -> "Bad Gateway"
    503 -> "Service Unavailable"
    504 -> "Gateway Timeout"
    else -> "Mocked"
}
