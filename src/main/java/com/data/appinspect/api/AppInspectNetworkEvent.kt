/*
 * Describes one recorded HTTP call: how it ended, any thrown error, request and response metadata
 * and body previews. Response fields default to null or empty so a call that never got a response
 * can still be recorded.
 */
package com.data.appinspect.api

/**
 * The interceptor tests expect SUCCESS for a 200, HTTP_ERROR for a 404 and FAILURE when the call
 * throws.
 */
public enum class AppInspectNetworkEventOutcome {
    SUCCESS,
    HTTP_ERROR,
    FAILURE,
}

public data class AppInspectNetworkFailure(
    public val type: String,
    public val message: String?,
)

public data class AppInspectNetworkEvent(
    public val captureSource: String,
    public val method: String,
    public val url: String,
    public val scheme: String,
    public val host: String,
    public val path: String,
    public val protocol: String? = null,
    public val requestStartedAtEpochMillis: Long,
    public val durationMillis: Long,
    public val outcome: AppInspectNetworkEventOutcome,
    public val statusCode: Int? = null,
    public val requestHeaders: List<AppInspectNameValue>,
    public val queryParameters: List<AppInspectNameValue>,
    public val responseHeaders: List<AppInspectNameValue> = emptyList(),
    public val requestBody: AppInspectPayloadPreview?,
    public val responseBody: AppInspectPayloadPreview? = null,
    public val requestContentType: String?,
    public val responseContentType: String? = null,
    public val requestBodySizeBytes: Long?,
    public val responseBodySizeBytes: Long? = null,
    public val failure: AppInspectNetworkFailure? = null,
)
