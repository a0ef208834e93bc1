package com.data.appinspect.api

/**
 * The inspector's settings. Repositories start from the default retention.
 */
data class AppInspectConfiguration(
    val retention: AppInspectRetentionConfiguration = AppInspectRetentionConfiguration(),
)
