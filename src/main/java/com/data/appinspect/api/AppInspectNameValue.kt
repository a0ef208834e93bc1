package com.data.appinspect.api

/**
 * One header, query parameter or metadata entry.
 */
data class AppInspectNameValue(
    val name: String,
    val value: String,
)
