package com.data.appinspect.api

public data class AppInspectRetentionConfig(
    /** Body preview limit used when a capture config sets none. */
    public val maxPayloadBytes: Int = 64 * 1024,
)

public data class AppInspectConfig(
    public val networkCaptureEnabled: Boolean = true,
    public val retention: AppInspectRetentionConfig = AppInspectRetentionConfig(),
)

/** Entry point that holds the configuration every AppInspect module reads. */
public object AppInspect {
    /**
     * Volatile, so interceptors on other threads see the latest configuration.
     */
    @Volatile
    private var configuration: AppInspectConfig = AppInspectConfig()

    public fun currentConfiguration(): AppInspectConfig = configuration

    /**
     * Replaces the whole object, so a reader gets either the old settings or the new ones, never a
     * mix.
     */
    public fun configure(configuration: AppInspectConfig) {
        this.configuration = configuration
    }
}
