package com.data.appinspect.network.okhttp

import com.data.appinspect.api.AppInspectModuleDescriptor

/** Module descriptor for the OkHttp integration. */
public val NetworkOkHttpModuleDescriptor: AppInspectModuleDescriptor = AppInspectModuleDescriptor(
    id = "appinspect-network-okhttp",
    summary = "OkHttp interceptor integration for automatic request, response, failure, and cURL capture.",
)
