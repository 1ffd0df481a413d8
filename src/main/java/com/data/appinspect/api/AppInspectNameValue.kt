/*
 * One name and value pair, used for headers and query parameters.
 */
package com.data.appinspect.api

public data class AppInspectNameValue(
    public val name: String,
    public val value: String,
)
