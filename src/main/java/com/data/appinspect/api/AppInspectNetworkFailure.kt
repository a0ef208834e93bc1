package com.data.appinspect.api

/**
 * Why an exchange failed: the error's type and its message, if any.
 */
data class AppInspectNetworkFailure(
    val type: String,
    val message: String? = null,
)
