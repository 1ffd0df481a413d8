/*
 * Holds the text preview of a request or response body, with a capture state saying why a body was
 * left out.
 */
package com.data.appinspect.api

public enum class AppInspectPayloadCaptureState {
    CAPTURED,
    OMITTED_BY_POLICY,
    OMITTED_MULTIPART,
    OMITTED_BINARY,
    OMITTED_DUPLEX,
    OMITTED_ONE_SHOT,
    OMITTED_TOO_LARGE,
    OMITTED_UNAVAILABLE,
}

/**
 * Tests expect a body over the limit to keep only the limit's bytes and set isTruncated.
 */
public data class AppInspectPayloadPreview(
    public val textPreview: String? = null,
    public val sizeBytes: Long?,
    public val contentType: String?,
    public val isTruncated: Boolean = false,
    public val isUtf8Text: Boolean = true,
    public val captureState: AppInspectPayloadCaptureState = AppInspectPayloadCaptureState.CAPTURED,
)
