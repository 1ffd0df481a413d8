package com.data.appinspect.network.okhttp

import com.data.appinspect.api.AppInspect
import com.data.appinspect.api.AppInspectNetworkEvent
import com.data.appinspect.core.AppInspectInspectorRuntime
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

public fun OkHttpClient.Builder.addAppInspectInterceptor(
    configuration: AppInspectOkHttpCaptureConfig = AppInspectOkHttpCaptureConfig(),
): OkHttpClient.Builder {
    return addInterceptor(AppInspectOkHttpInterceptor(configuration))
        .addNetworkInterceptor(AppInspectOkHttpWireHeaderInterceptor())
}

internal fun CapturedRequestSnapshot.withWireHeaders(
    slot: AppInspectWireRequestSlot,
): CapturedRequestSnapshot {
    return slot.capturedHeaders?.let { copy(headers = it) } ?: this
}

private const val DefaultCaptureSource = "okhttp"

internal fun AppInspectOkHttpCaptureConfig.resolveCaptureSource(): String {
    return captureSource.ifBlank { DefaultCaptureSource }
}

internal fun AppInspectOkHttpCaptureConfig.resolveMaxCapturedBodyBytes(): Int {
    return (maxCapturedBodyBytes ?: AppInspect.currentConfiguration().retention.maxPayloadBytes).coerceAtLeast(0)
}

internal fun elapsedMillisSince(
    startedAtNanos: Long,
): Long {
    return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAtNanos).coerceAtLeast(0L)
}

internal fun recordCapturedEvent(
    event: AppInspectNetworkEvent,
) {
    runCatching {
        AppInspectInspectorRuntime.captureNetworkEvent(event)
    }
}
