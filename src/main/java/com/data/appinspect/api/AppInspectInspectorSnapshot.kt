package com.data.appinspect.api

/**
 * The inspector's state at one moment. Network events are oldest first, crash events newest first.
 * totalCapturedEventCount counts every recorded network event, droppedEventCount those that the
 * retention limit evicted.
 */
data class AppInspectInspectorSnapshot(
    val metadataSnapshot: AppInspectMetadataSnapshot,
    val networkEvents: List<AppInspectNetworkEvent>,
    val crashEvents: List<AppInspectCrashEvent>,
    val retentionLimit: Int,
    val totalCapturedEventCount: Int,
    val droppedEventCount: Int,
    val lastUpdatedAtEpochMillis: Long,
)
