/*
 * Turns OkHttp requests and responses into inspector snapshots: headers and query parameters
 * become ordered name/value lists, and bodies become either text previews or omitted previews
 * tagged with a capture state. Both body paths run their checks in a fixed order: first the zero
 * limit, then body kinds that cannot be read for preview, then the declared content type. Only
 * after those do they read bytes, sniffing them when the type gives no answer. Request bodies are
 * replayed through a size-bounded sink, while response bodies are peeked so the caller can still
 * read the full stream. Exceptions raised while reading become omitted previews instead of
 * propagating.
 */
package com.data.appinspect.network.okhttp

import com.data.appinspect.api.AppInspectNameValue
import com.data.appinspect.api.AppInspectPayloadCaptureState
import com.data.appinspect.api.AppInspectPayloadPreview
import java.util.Locale
import kotlin.math.max
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.buffer

// One extra byte beyond the limit is read so truncation can be detected.
private const val PreviewTruncationProbeByteCount = 1L
/**
 * Scales the capture limit into the replay limit; with a 1000-byte limit, 1001 × 4 = 4004, which
 * the floor below then raises to 262144.
 */
private const val RequestReplayLimitMultiplier = 4L
/**
 * Floor for the replay limit, so even a tiny preview limit lets bodies up to 256 KiB be written
 * through and measured.
 */
private const val MinimumRequestReplayLimitBytes = 256L * 1024L

/**
 * Reads headers, query and body once, before the call proceeds. payloadSizeBytes is null when
 * contentLength reports -1 for an unknown length, and all body fields are null when the request
 * has no body.
 */
internal fun captureRequestSnapshot(
    request: Request,
    maxCapturedBodyBytes: Int,
): CapturedRequestSnapshot {
    return CapturedRequestSnapshot(
        headers = request.headers.toAppInspectEntries(),
        queryParameters = request.url.toAppInspectQueryParameters(),
        body = request.body?.let { captureRequestBodyPreview(it, maxCapturedBodyBytes) },
        contentType = request.body?.contentType()?.toString(),
        payloadSizeBytes = request.body?.contentLength()?.takeIf { it >= 0L },
    )
}

/**
 * Copies headers by index, so their order is kept and a repeated name such as several Set-Cookie
 * lines stays as separate entries.
 */
internal fun Headers.toAppInspectEntries(): List<AppInspectNameValue> {
    return List(size) { index ->
        AppInspectNameValue(
            name = name(index),
            value = value(index),
        )
    }
}

/**
 * A parameter written without '=' has a null value in HttpUrl and is stored as an empty string, so
 * ?debug yields the name debug with an empty value.
 */
internal fun HttpUrl.toAppInspectQueryParameters(): List<AppInspectNameValue> {
    return List(querySize) { index ->
        AppInspectNameValue(
            name = queryParameterName(index),
            value = queryParameterValue(index).orEmpty(),
        )
    }
}

/**
 * Returns null only when the response has no body; otherwise it previews up to the limit without
 * consuming the body the caller reads.
 */
internal fun captureResponseBodyPreview(
    response: Response,
    maxCapturedBodyBytes: Int,
): AppInspectPayloadPreview? {
    val responseBody = response.body ?: return null
    val contentType = responseBody.contentType()
    val sizeBytes = responseBody.contentLength().takeIf { it >= 0L }
    // A limit of zero, which resolveMaxCapturedBodyBytes also produces from any negative value,
    // skips reading entirely.
    if (maxCapturedBodyBytes <= 0) {
        return omittedPayloadPreview(
            contentType = contentType,
            sizeBytes = sizeBytes,
            captureState = AppInspectPayloadCaptureState.OMITTED_BY_POLICY,
            isPlainText = contentTypeSuggestsPlainText(contentType) != false,
        )
    }
    // Multipart is tested before the text check so it gets its own capture state, even though
    // contentTypeSuggestsPlainText also reports multipart as not text.
    if (contentType.isMultipart()) {
        return omittedPayloadPreview(
            contentType = contentType,
            sizeBytes = sizeBytes,
            captureState = AppInspectPayloadCaptureState.OMITTED_MULTIPART,
            isPlainText = false,
        )
    }
    // Only an explicit false skips reading; null (no content type, or an unlisted top-level type)
    // goes on to byte sniffing below.
    if (contentTypeSuggestsPlainText(contentType) == false) {
        return omittedPayloadPreview(
            contentType = contentType,
            sizeBytes = sizeBytes,
            captureState = AppInspectPayloadCaptureState.OMITTED_BINARY,
            isPlainText = false,
        )
    }
    return try {
        // peekBody copies at most limit + 1 bytes and leaves the body readable by the caller;
        // getting the extra byte back is how truncation is detected.
        val previewBytes = response.peekBody(maxCapturedBodyBytes + PreviewTruncationProbeByteCount).bytes()
        val previewIsPlainText = contentTypeSuggestsPlainText(contentType)
            ?: looksLikePlainText(previewBytes)
        if (!previewIsPlainText) {
            // With no declared length, the preview size is used only if it stayed within the
            // limit, meaning the whole body was seen: limit 1000 with 700 bytes read gives 700,
            // while 1001 bytes read gives null.
            omittedPayloadPreview(
                contentType = contentType,
                sizeBytes = sizeBytes ?: previewBytes.size.toLong().takeIf { previewBytes.size <= maxCapturedBodyBytes },
                captureState = AppInspectPayloadCaptureState.OMITTED_BINARY,
                isPlainText = false,
            )
        } else {
            buildCapturedPayloadPreview(
                previewBytes = previewBytes,
                contentType = contentType,
                sizeBytes = sizeBytes,
                maxCapturedBodyBytes = maxCapturedBodyBytes,
            )
        }
    } catch (_: Exception) {
        // A failure while peeking is reported as unavailable, carrying only the size the body
        // declared.
        omittedPayloadPreview(
            contentType = contentType,
            sizeBytes = sizeBytes,
            captureState = AppInspectPayloadCaptureState.OMITTED_UNAVAILABLE,
            isPlainText = contentTypeSuggestsPlainText(contentType) != false,
        )
    }
}

/**
 * Writes the request body into a bounded capture sink to build the preview. One-shot bodies may be
 * written only once and the real call still needs that write, and duplex bodies stream alongside
 * the response, so both are rejected before any write.
 */
private fun captureRequestBodyPreview(
    requestBody: RequestBody,
    maxCapturedBodyBytes: Int,
): AppInspectPayloadPreview {
    val contentType = requestBody.contentType()
    val contentLength = requestBody.contentLength().takeIf { it >= 0L }
    if (maxCapturedBodyBytes <= 0) {
        return omittedPayloadPreview(
            contentType = contentType,
            sizeBytes = contentLength,
            captureState = AppInspectPayloadCaptureState.OMITTED_BY_POLICY,
            isPlainText = contentTypeSuggestsPlainText(contentType) != false,
        )
    }
    if (requestBody.isDuplex()) {
        return omittedPayloadPreview(
            contentType = contentType,
            sizeBytes = contentLength,
            captureState = AppInspectPayloadCaptureState.OMITTED_DUPLEX,
            isPlainText = false,
        )
    }
    if (requestBody.isOneShot()) {
        return omittedPayloadPreview(
            contentType = contentType,
            sizeBytes = contentLength,
            captureState = AppInspectPayloadCaptureState.OMITTED_ONE_SHOT,
            isPlainText = false,
        )
    }
    if (contentType.isMultipart()) {
        return omittedPayloadPreview(
            contentType = contentType,
            sizeBytes = contentLength,
            captureState = AppInspectPayloadCaptureState.OMITTED_MULTIPART,
            isPlainText = false,
        )
    }
    if (contentTypeSuggestsPlainText(contentType) == false) {
        return omittedPayloadPreview(
            contentType = contentType,
            sizeBytes = contentLength,
            captureState = AppInspectPayloadCaptureState.OMITTED_BINARY,
            isPlainText = false,
        )
    }

    // Worked limits: maxCapturedBodyBytes 1000 gives a capture limit of 1001 and a replay limit of
    // max(4004, 262144) = 262144; 100000 gives max(400004, 262144) = 400004.
    val captureLimitBytes = maxCapturedBodyBytes + PreviewTruncationProbeByteCount
    // Upper bound on how much of the body is written through the capture sink before giving up.
    val replayLimitBytes = max(
        a = captureLimitBytes * RequestReplayLimitMultiplier,
        b = MinimumRequestReplayLimitBytes,
    )
    // A declared length over the replay limit is rejected without writing anything; an unknown
    // length (-1, now null) is caught only if the sink overflows during the write.
    if (contentLength != null && contentLength > replayLimitBytes) {
        return omittedPayloadPreview(
            contentType = contentType,
            sizeBytes = contentLength,
            captureState = AppInspectPayloadCaptureState.OMITTED_TOO_LARGE,
            isPlainText = contentTypeSuggestsPlainText(contentType) != false,
        )
    }

    val previewBuffer = Buffer()
    val captureSink = PreviewCaptureSink(
        previewBuffer = previewBuffer,
        previewLimitBytes = captureLimitBytes,
        replayLimitBytes = replayLimitBytes,
    )
    // The okio buffered wrapper batches writes, so the flush below is needed to push the last
    // segment into the capture sink before previewBuffer is read.
    val bufferedSink = captureSink.buffer()

    return try {
        requestBody.writeTo(bufferedSink)
        bufferedSink.flush()
        val previewBytes = previewBuffer.readByteArray()
        val previewIsPlainText = contentTypeSuggestsPlainText(contentType)
            ?: looksLikePlainText(previewBytes)
        // A declared length wins; otherwise the sink's running byte count stands as the size,
        // since writeTo finished without overflowing.
        val totalReplayBytes = contentLength ?: captureSink.totalBytesWritten
        if (!previewIsPlainText) {
            omittedPayloadPreview(
                contentType = contentType,
                sizeBytes = totalReplayBytes,
                captureState = AppInspectPayloadCaptureState.OMITTED_BINARY,
                isPlainText = false,
            )
        } else {
            buildCapturedPayloadPreview(
                previewBytes = previewBytes,
                contentType = contentType,
                sizeBytes = totalReplayBytes,
                maxCapturedBodyBytes = maxCapturedBodyBytes,
            )
        }
    } catch (overflow: PreviewCaptureOverflowException) {
        // The overflow exception carries the count of bytes written before it was raised, which
        // serves as the size when no length was declared.
        omittedPayloadPreview(
            contentType = contentType,
            sizeBytes = contentLength ?: overflow.totalBytesWritten,
            captureState = AppInspectPayloadCaptureState.OMITTED_TOO_LARGE,
            isPlainText = contentTypeSuggestsPlainText(contentType) != false,
        )
    } catch (_: Exception) {
        omittedPayloadPreview(
            contentType = contentType,
            sizeBytes = contentLength,
            captureState = AppInspectPayloadCaptureState.OMITTED_UNAVAILABLE,
            isPlainText = contentTypeSuggestsPlainText(contentType) != false,
        )
    } finally {
        // Close errors are swallowed so they cannot replace the preview being returned or the
        // exception being handled.
        runCatching { bufferedSink.close() }
    }
}

/**
 * Decodes at most maxCapturedBodyBytes bytes and flags truncation when the probe byte arrived or
 * the known size exceeds the limit. With limit 1000, reading 1001 bytes keeps 1000 and sets
 * isTruncated; reading 500 bytes of a declared 500 does not.
 */
private fun buildCapturedPayloadPreview(
    previewBytes: ByteArray,
    contentType: MediaType?,
    sizeBytes: Long?,
    maxCapturedBodyBytes: Int,
): AppInspectPayloadPreview {
    val text = decodeTextPreview(previewBytes.copyOf(minOf(previewBytes.size, maxCapturedBodyBytes)), contentType)
    return AppInspectPayloadPreview(
        textPreview = text,
        sizeBytes = sizeBytes,
        contentType = contentType?.toString(),
        isTruncated = previewBytes.size > maxCapturedBodyBytes || (sizeBytes != null && sizeBytes > maxCapturedBodyBytes),
        isUtf8Text = true,
        captureState = AppInspectPayloadCaptureState.CAPTURED,
    )
}

/**
 * Builds a preview with no text; isPlainText only reports whether the body was judged textual.
 */
private fun omittedPayloadPreview(
    contentType: MediaType?,
    sizeBytes: Long?,
    captureState: AppInspectPayloadCaptureState,
    isPlainText: Boolean,
): AppInspectPayloadPreview {
    return AppInspectPayloadPreview(
        sizeBytes = sizeBytes,
        contentType = contentType?.toString(),
        isUtf8Text = isPlainText,
        captureState = captureState,
    )
}

/**
 * Uses the content type's charset parameter, such as charset=ISO-8859-1, and falls back to UTF-8
 * when it is absent or unsupported. A multi-byte character cut at the byte limit decodes to the
 * replacement character.
 */
private fun decodeTextPreview(
    previewBytes: ByteArray,
    contentType: MediaType?,
): String {
    val charset = contentType?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
    return String(previewBytes, charset)
}

/**
 * A null media type is never multipart, because the null-safe String?.equals returns false for a
 * null receiver.
 */
private fun MediaType?.isMultipart(): Boolean {
    return this?.type.equals("multipart", ignoreCase = true)
}

/**
 * Three-valued result: true for text and listed application subtypes; false for multipart, audio,
 * image, video and unlisted application subtypes such as octet-stream; null when there is no
 * content type or the top-level type is not named here, which sends callers to byte sniffing.
 */
private fun contentTypeSuggestsPlainText(
    contentType: MediaType?,
): Boolean? {
    if (contentType == null) {
        return null
    }
    val type = contentType.type.lowercase(Locale.ROOT)
    val subtype = contentType.subtype.lowercase(Locale.ROOT)
    if (type == "text") {
        return true
    }
    return when (type) {
        "multipart",
        "audio",
        "image",
        "video",
        -> false
        "application" -> {
            // Subtypes must match exactly or end in +json or +xml, so application/vnd.api+json
            // counts as text while application/pdf returns false.
            subtype == "json" ||
                subtype.endsWith("+json") ||
                subtype == "xml" ||
                subtype.endsWith("+xml") ||
                subtype == "x-www-form-urlencoded" ||
                subtype == "graphql" ||
                subtype == "javascript" ||
                subtype == "x-javascript" ||
                subtype == "plain" ||
                subtype == "html" ||
                subtype == "csv" ||
                subtype == "yaml" ||
                subtype == "x-yaml" ||
                subtype == "svg+xml"
        }
        else -> null
    }
}

/**
 * Sniffs the start of the body: an empty body counts as text, while any code point that fails to
 * decode, or an ISO control character other than whitespace such as NUL, marks it as binary.
 */
private fun looksLikePlainText(
    previewBytes: ByteArray,
): Boolean {
    if (previewBytes.isEmpty()) {
        return true
    }
    val prefix = Buffer().write(previewBytes)
    // The loop count is the byte size capped at 64, but each pass reads one code point of 1 to 4
    // bytes. The buffer can therefore run dry first, and exhaustion means every code point read so
    // far passed.
    val codePointCount = minOf(prefix.size, 64L).toInt()
    repeat(codePointCount) {
        if (prefix.exhausted()) {
            return true
        }
        val codePoint = try {
            prefix.readUtf8CodePoint()
        } catch (_: Exception) {
            return false
        }
        if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
            return false
        }
    }
    return true
}
