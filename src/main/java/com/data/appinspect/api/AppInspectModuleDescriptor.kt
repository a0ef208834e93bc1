package com.data.appinspect.api

/**
 * Names a module of the inspector and says what it provides.
 */
data class AppInspectModuleDescriptor(
    val id: String,
    val summary: String,
)
