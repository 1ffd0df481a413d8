/*
 * IOException recording how many bytes had been written at overflow.
 */
package com.data.appinspect.network.okhttp

import java.io.IOException

internal class PreviewCaptureOverflowException(
    val totalBytesWritten: Long,
) : IOException("Body exceeded safe replay limit during capture preview.")
