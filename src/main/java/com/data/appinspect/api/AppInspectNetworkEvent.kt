package com.data.appinspect.api

/**
 * One captured HTTP exchange. An eventId of 0 means no id has been assigned yet.
 */
data class AppInspectNetworkEvent(
    val eventId: Long = 0L,
    val captureSource: String = "manual",
    val method: String,
    val url: String,
    val scheme: String? = null,
    val host: String? = null,
    val path: String? = null,
    val protocol: String? = null,
    val capturedAtEpochMillis: Long,
    val durationMillis: Long? = null,
    val outcome: AppInspectNetworkEventOutcome = AppInspectNetworkEventOutcome.SUCCESS,
    val responseCode: Int? = null,
    val requestHeaders: List<AppInspectNameValue> = emptyList(),
    val queryParameters: List<AppInspectNameValue> = emptyList(),
    val responseHeaders: List<AppInspectNameValue> = emptyList(),
    val requestBody: AppInspectPayloadPreview? = null,
    val responseBody: AppInspectPayloadPreview? = null,
    val requestContentType: String? = null,
    val responseContentType: String? = null,
    val requestPayloadSizeBytes: Long? = null,
    val responsePayloadSizeBytes: Long? = null,
    val failure: AppInspectNetworkFailure? = null,
    val curlCommand: String? = null,
)

/**
 * FAILURE marks an exchange that failed; the event's failure says why.
 */
enum class AppInspectNetworkEventOutcome {
    SUCCESS,
    FAILURE,
}
