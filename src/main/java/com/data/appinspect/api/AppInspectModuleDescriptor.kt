/*
 * Pairs a module identifier with a short description of that module.
 */
package com.data.appinspect.api

public data class AppInspectModuleDescriptor(
    public val id: String,
    public val summary: String,
)
