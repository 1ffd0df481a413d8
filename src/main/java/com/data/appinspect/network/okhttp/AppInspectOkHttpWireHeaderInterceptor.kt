package com.data.appinspect.network.okhttp

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Offers the request's URL and headers to the [AppInspectWireRequestSlot] tagged on the request,
 * if any, without changing the request. Failures while capturing are ignored.
 */
public class AppInspectOkHttpWireHeaderInterceptor public constructor() : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // Capture errors are swallowed, and the request proceeds unchanged either way.
        runCatching {
            request.tag(AppInspectWireRequestSlot::class.java)
                ?.offer(request.url.toString(), request.headers.toAppInspectEntries())
        }

        return chain.proceed(request)
    }
}
