package com.data.appinspect.core

import com.data.appinspect.api.AppInspect
import com.data.appinspect.api.AppInspectMockRuleSet
import com.data.appinspect.api.AppInspectNetworkEvent
import java.util.concurrent.CopyOnWriteArrayList

/** Holds what the inspector reads: the captured network events and the mock rules in force. */
public object AppInspectInspectorRuntime {
    /**
     * Concurrent calls can append without a lock, and readers work on a snapshot. Nothing here
     * removes events, so the list only grows.
     */
    private val networkEvents = CopyOnWriteArrayList<AppInspectNetworkEvent>()

    /**
     * Volatile, so a new rule set reaches calls running on other threads. A whole set is swapped
     * at once.
     */
    @Volatile
    private var mockRuleSet: AppInspectMockRuleSet = AppInspectMockRuleSet()

    /**
     * Read on each call, so AppInspect.configure affects later calls without rebuilding clients.
     */
    public fun isNetworkCaptureEnabled(): Boolean = AppInspect.currentConfiguration().networkCaptureEnabled

    public fun currentMockRuleSet(): AppInspectMockRuleSet = mockRuleSet

    public fun setMockRuleSet(ruleSet: AppInspectMockRuleSet) {
        mockRuleSet = ruleSet
    }

    public fun captureNetworkEvent(event: AppInspectNetworkEvent) {
        networkEvents += event
    }

    /** A copy of every event captured so far, oldest first. */
    public fun networkEvents(): List<AppInspectNetworkEvent> = networkEvents.toList()
}
