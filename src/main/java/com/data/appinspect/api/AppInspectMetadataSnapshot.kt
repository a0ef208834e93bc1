package com.data.appinspect.api

/**
 * The app's context entries shown beside the captured events.
 */
data class AppInspectMetadataSnapshot(
    val entries: List<AppInspectNameValue> = emptyList(),
)
