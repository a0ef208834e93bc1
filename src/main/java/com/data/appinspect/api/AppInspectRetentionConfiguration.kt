package com.data.appinspect.api

/**
 * maxCapturedEvents is how many network events are kept before the oldest are dropped.
 */
data class AppInspectRetentionConfiguration(
    val maxCapturedEvents: Int = 500,
)
