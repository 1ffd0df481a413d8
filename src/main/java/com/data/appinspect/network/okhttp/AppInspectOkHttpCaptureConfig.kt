/*
 * Holds the capture source label and an optional body byte limit for OkHttp capture.
 */
package com.data.appinspect.network.okhttp

public data class AppInspectOkHttpCaptureConfig(
    public val captureSource: String = "okhttp",
    public val maxCapturedBodyBytes: Int? = null,
)
