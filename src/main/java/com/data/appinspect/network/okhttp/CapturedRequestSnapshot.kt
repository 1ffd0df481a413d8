/*
 * Holds a captured request's headers, query parameters, optional body preview, content type and
 * payload size in bytes.
 */
package com.data.appinspect.network.okhttp

import com.data.appinspect.api.AppInspectNameValue
import com.data.appinspect.api.AppInspectPayloadPreview

internal data class CapturedRequestSnapshot(
    val headers: List<AppInspectNameValue>,
    val queryParameters: List<AppInspectNameValue>,
    val body: AppInspectPayloadPreview?,
    val contentType: String?,
    val payloadSizeBytes: Long?,
)
