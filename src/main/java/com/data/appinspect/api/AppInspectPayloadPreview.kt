package com.data.appinspect.api

/**
 * The retained part of a request or response body. isTruncated says textPreview holds only the
 * start of it.
 */
data class AppInspectPayloadPreview(
    val textPreview: String? = null,
    val sizeBytes: Long? = null,
    val contentType: String? = null,
    val isTruncated: Boolean,
    val isPlainText: Boolean = true,
    val captureState: AppInspectPayloadCaptureState = AppInspectPayloadCaptureState.CAPTURED,
)

/**
 * SKIPPED marks a body that was not read, so the preview carries no text.
 */
enum class AppInspectPayloadCaptureState {
    CAPTURED,
    SKIPPED,
}
