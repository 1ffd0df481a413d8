/*
 * Checks the body preview helpers directly on built OkHttp requests and responses. The tests cover
 * which capture state each kind of body gets and how a body over the byte limit is cut. The
 * helpers take the limit as an argument, so no global configuration is involved.
 */
package com.data.appinspect.network.okhttp

import com.data.appinspect.api.AppInspectPayloadCaptureState
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.BufferedSink
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AppInspectPayloadPreviewTest {
    private val text = "text/plain".toMediaType()
    private val binaryBytes = byteArrayOf(0, 1, 2, 3)

    /**
     * Posts the body to a loopback URL and returns the request snapshot's body preview. The
     * default 64-byte limit covers the short bodies here.
     */
    private fun requestPreview(body: RequestBody, limit: Int = 64) =
        captureRequestSnapshot(Request.Builder().url("http://127.0.0.1/").post(body).build(), limit).body!!

    private fun responsePreview(body: ResponseBody, limit: Int = 64) = captureResponseBodyPreview(
        Response.Builder()
            .request(Request.Builder().url("http://127.0.0.1/").build())
            .protocol(Protocol.HTTP_1_1)
            .code(200)
            .message("OK")
            .body(body)
            .build(),
        limit,
    )!!

    /**
     * A text/plain request body that writes byteCount 'x' bytes and reports the chosen one-shot
     * and duplex flags. Its contentLength stays at RequestBody's default of -1, so the size is
     * known only by writing it.
     */
    private fun streamedBody(byteCount: Int, oneShot: Boolean = false, duplex: Boolean = false) =
        object : RequestBody() {
            override fun contentType() = text

            override fun writeTo(sink: BufferedSink) {
                repeat(byteCount) { sink.writeByte('x'.code) }
            }

            override fun isOneShot() = oneShot

            override fun isDuplex() = duplex
        }

    @Test
    fun `request previews are omitted by policy, kind of body and size`() {
        val multipart = MultipartBody.Builder().addFormDataPart("a", "b").build()
        // In the expected order, a limit of 0 omits by policy and multipart is its own case.
        // image/png and a body with no content type count as binary, one-shot and duplex each get
        // their own state, and a 300 KiB text body is too large.
        val states = listOf(
            requestPreview("a".toRequestBody(text), limit = 0),
            requestPreview(multipart),
            requestPreview(binaryBytes.toRequestBody("image/png".toMediaType())),
            requestPreview(binaryBytes.toRequestBody()),
            requestPreview(streamedBody(byteCount = 1, oneShot = true)),
            requestPreview(streamedBody(byteCount = 1, duplex = true)),
            requestPreview("x".repeat(300 * 1024).toRequestBody(text)),
        ).map { it.captureState }

        assertEquals(
            listOf(
                AppInspectPayloadCaptureState.OMITTED_BY_POLICY,
                AppInspectPayloadCaptureState.OMITTED_MULTIPART,
                AppInspectPayloadCaptureState.OMITTED_BINARY,
                AppInspectPayloadCaptureState.OMITTED_BINARY,
                AppInspectPayloadCaptureState.OMITTED_ONE_SHOT,
                AppInspectPayloadCaptureState.OMITTED_DUPLEX,
                AppInspectPayloadCaptureState.OMITTED_TOO_LARGE,
            ),
            states,
        )
        // Even with unknown length, a streamed 300 KiB body is expected to be too large, with a
        // recorded size above 256 KiB.
        val overflowed = requestPreview(streamedBody(byteCount = 300 * 1024))
        assertEquals(AppInspectPayloadCaptureState.OMITTED_TOO_LARGE, overflowed.captureState)
        assertTrue(overflowed.sizeBytes!! > 256 * 1024)
    }

    @Test
    fun `response previews are omitted by policy and kind of body`() {
        // A multipart/mixed response type counts as multipart even though the body is only a
        // closing boundary.
        val states = listOf(
            responsePreview("a".toResponseBody(text), limit = 0),
            responsePreview("--b--".toResponseBody("multipart/mixed; boundary=b".toMediaType())),
            responsePreview(binaryBytes.toResponseBody("video/mp4".toMediaType())),
            responsePreview(binaryBytes.toResponseBody()),
        ).map { it.captureState }

        assertEquals(
            listOf(
                AppInspectPayloadCaptureState.OMITTED_BY_POLICY,
                AppInspectPayloadCaptureState.OMITTED_MULTIPART,
                AppInspectPayloadCaptureState.OMITTED_BINARY,
                AppInspectPayloadCaptureState.OMITTED_BINARY,
            ),
            states,
        )
    }

    @Test
    fun `previews over the limit keep the limit's bytes and say they are truncated`() {
        // Both bodies are 11 bytes against a limit of 5. Each preview keeps "xxxxx", stays
        // CAPTURED, sets isTruncated and records the full size of 11.
        for (preview in listOf(
            requestPreview(streamedBody(byteCount = 11), limit = 5),
            responsePreview("xxxxxxxxxxx".toResponseBody(text), limit = 5),
        )) {
            assertEquals(AppInspectPayloadCaptureState.CAPTURED, preview.captureState)
            assertEquals("xxxxx", preview.textPreview)
            assertEquals(true, preview.isTruncated)
            assertEquals(11L, preview.sizeBytes)
        }
    }
}
