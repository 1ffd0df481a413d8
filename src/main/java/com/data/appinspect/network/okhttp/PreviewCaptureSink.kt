/*
 * Counts bytes written into a sink that discards them. It copies at most previewLimitBytes into
 * the shared preview buffer and throws once the running total passes replayLimitBytes.
 */
package com.data.appinspect.network.okhttp

import okio.Buffer
import okio.ForwardingSink
import okio.blackholeSink

internal class PreviewCaptureSink(
    private val previewBuffer: Buffer,
    private val previewLimitBytes: Long,
    private val replayLimitBytes: Long,
) : ForwardingSink(blackholeSink()) {
    var totalBytesWritten: Long = 0
        private set

    override fun write(source: Buffer, byteCount: Long) {
        if (previewBuffer.size < previewLimitBytes) {
            val bytesToStore = minOf(byteCount, previewLimitBytes - previewBuffer.size)
            // copyTo leaves source unread, so super.write still consumes all byteCount bytes. For
            // example, with a limit of 10 and 6 already stored, 4 bytes are copied.
            source.copyTo(previewBuffer, offset = 0L, byteCount = bytesToStore)
        }

        totalBytesWritten += byteCount
        // The total includes the chunk that crosses the limit, and that chunk is never forwarded.
        if (totalBytesWritten > replayLimitBytes) {
            throw PreviewCaptureOverflowException(totalBytesWritten)
        }

        super.write(source, byteCount)
    }
}
