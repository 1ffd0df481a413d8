package com.data.appinspect.network.okhttp

import com.data.appinspect.api.AppInspectNameValue

/**
 * Single-slot holder for captured request headers; only offers whose URL equals the original URL
 * are kept, the latest one replacing any earlier one.
 */
public class AppInspectWireRequestSlot(private val originalUrl: String) {
    @Volatile
    public var capturedHeaders: List<AppInspectNameValue>? = null
        private set

    public fun offer(url: String, headers: List<AppInspectNameValue>) {
        // Offers for any other URL are ignored. The field is volatile so another thread reads the
        // latest headers.
        if (url == originalUrl) capturedHeaders = headers
    }
}
