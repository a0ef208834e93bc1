package com.data.appinspect.storage

import com.data.appinspect.api.AppInspectCrashEvent
import com.data.appinspect.api.AppInspectCrashKind
import com.data.appinspect.api.AppInspectNameValue
import com.data.appinspect.api.AppInspectNetworkEvent
import com.data.appinspect.api.AppInspectNetworkEventOutcome
import com.data.appinspect.api.AppInspectNetworkFailure
import com.data.appinspect.api.AppInspectPayloadCaptureState
import com.data.appinspect.api.AppInspectPayloadPreview
import com.data.appinspect.api.inferCrashKind
import org.json.JSONArray
import org.json.JSONObject

private const val MaxPersistedCrashEvents = 50

/**
 * Null fields are left out of the JSON because org.json drops a key when its value is null. The
 * reader treats a missing key as null through isNull, so the round trip keeps those nulls.
 */
internal fun serializeNetworkEvent(event: AppInspectNetworkEvent): String {
    return JSONObject().apply {
        put("eventId", event.eventId)
        put("captureSource", event.captureSource)
        put("method", event.method)
        put("url", event.url)
        put("scheme", event.scheme)
        put("host", event.host)
        put("path", event.path)
        put("protocol", event.protocol)
        put("capturedAtEpochMillis", event.capturedAtEpochMillis)
        put("durationMillis", event.durationMillis)
        put("outcome", event.outcome.name)
        put("responseCode", event.responseCode)
        put("requestHeaders", event.requestHeaders.toJsonArray())
        put("queryParameters", event.queryParameters.toJsonArray())
        put("responseHeaders", event.responseHeaders.toJsonArray())
        put("requestBody", event.requestBody?.toJson())
        put("responseBody", event.responseBody?.toJson())
        put("requestContentType", event.requestContentType)
        put("responseContentType", event.responseContentType)
        put("requestPayloadSizeBytes", event.requestPayloadSizeBytes)
        put("responsePayloadSizeBytes", event.responsePayloadSizeBytes)
        put("failure", event.failure?.toJson())
        put("curlCommand", event.curlCommand)
    }.toString()
}

/**
 * Missing numeric fields read as 0 and missing required strings read as "". An empty nullable
 * string comes back as null, so "" does not survive a round trip.
 */
internal fun deserializeNetworkEvent(value: String): AppInspectNetworkEvent {
    val json = JSONObject(value)

    return AppInspectNetworkEvent(
        eventId = json.optLong("eventId"),
        captureSource = json.optString("captureSource", "manual"),
        method = json.optString("method"),
        url = json.optString("url"),
        scheme = json.optNullableString("scheme"),
        host = json.optNullableString("host"),
        path = json.optNullableString("path"),
        protocol = json.optNullableString("protocol"),
        capturedAtEpochMillis = json.optLong("capturedAtEpochMillis"),
        durationMillis = json.optNullableLong("durationMillis"),
        outcome = json.optString("outcome")
            .takeIf { it.isNotBlank() }
            ?.let(AppInspectNetworkEventOutcome::valueOf)
            ?: AppInspectNetworkEventOutcome.SUCCESS,
        responseCode = json.optNullableInt("responseCode"),
        requestHeaders = json.optJSONArray("requestHeaders").toNameValueList(),
        queryParameters = json.optJSONArray("queryParameters").toNameValueList(),
        responseHeaders = json.optJSONArray("responseHeaders").toNameValueList(),
        requestBody = json.optJSONObject("requestBody")?.toPayloadPreview(),
        responseBody = json.optJSONObject("responseBody")?.toPayloadPreview(),
        requestContentType = json.optNullableString("requestContentType"),
        responseContentType = json.optNullableString("responseContentType"),
        requestPayloadSizeBytes = json.optNullableLong("requestPayloadSizeBytes"),
        responsePayloadSizeBytes = json.optNullableLong("responsePayloadSizeBytes"),
        failure = json.optJSONObject("failure")?.toNetworkFailure(),
        curlCommand = json.optNullableString("curlCommand")
    )
}

private fun List<AppInspectNameValue>.toJsonArray(): JSONArray = JSONArray().apply {
    this@toJsonArray.forEach { value ->
        put(
            JSONObject().apply {
                put("name", value.name)
                put("value", value.value)
            }
        )
    }
}

/**
 * A missing array yields an empty list. Entries that are not JSON objects are skipped, and a
 * missing name or value reads as "".
 */
private fun JSONArray?.toNameValueList(): List<AppInspectNameValue> {
    if (this == null) {
        return emptyList()
    }

    return buildList {
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            add(
                AppInspectNameValue(
                    name = item.optString("name"),
                    value = item.optString("value")
                )
            )
        }
    }
}

private fun AppInspectPayloadPreview.toJson(): JSONObject = JSONObject().apply {
    put("textPreview", textPreview)
    put("sizeBytes", sizeBytes)
    put("contentType", contentType)
    put("isTruncated", isTruncated)
    put("isPlainText", isPlainText)
    put("captureState", captureState.name)
}

/**
 * A missing isPlainText reads as true and a missing isTruncated as false. A blank captureState
 * reads as CAPTURED, but an unknown name throws from valueOf.
 */
private fun JSONObject.toPayloadPreview(): AppInspectPayloadPreview {
    return AppInspectPayloadPreview(
        textPreview = optNullableString("textPreview"),
        sizeBytes = optNullableLong("sizeBytes"),
        contentType = optNullableString("contentType"),
        isTruncated = optBoolean("isTruncated"),
        isPlainText = optBoolean("isPlainText", true),
        captureState = optString("captureState")
            .takeIf { it.isNotBlank() }
            ?.let(AppInspectPayloadCaptureState::valueOf)
            ?: AppInspectPayloadCaptureState.CAPTURED
    )
}

private fun AppInspectNetworkFailure.toJson(): JSONObject = JSONObject().apply {
    put("type", type)
    put("message", message)
}

private fun JSONObject.toNetworkFailure(): AppInspectNetworkFailure {
    return AppInspectNetworkFailure(
        type = optString("type"),
        message = optNullableString("message")
    )
}

/**
 * A missing key, an explicit JSON null and an empty string all map to null. For example,
 * {"host":""} reads as host = null.
 */
private fun JSONObject.optNullableString(name: String): String? {
    return if (isNull(name)) null else optString(name).takeIf { it.isNotEmpty() }
}

/**
 * A present but non-numeric value reads as 0 rather than null, because optLong falls back to 0.
 */
private fun JSONObject.optNullableLong(name: String): Long? {
    return if (isNull(name)) null else optLong(name)
}

private fun JSONObject.optNullableInt(name: String): Int? {
    return if (isNull(name)) null else optInt(name)
}

internal fun serializeCrashEvent(event: AppInspectCrashEvent): String {
    return JSONObject().apply {
        put("crashId", event.crashId)
        put("capturedAtEpochMillis", event.capturedAtEpochMillis)
        put("exceptionType", event.exceptionType)
        put("message", event.message)
        put("stackTrace", event.stackTrace)
        put("threadName", event.threadName)
        put("isFatal", event.isFatal)
        put("kind", event.kind.name)
    }.toString()
}

/**
 * A missing isFatal reads as true, so records without the flag are treated as fatal.
 */
internal fun deserializeCrashEvent(value: String): AppInspectCrashEvent {
    val json = JSONObject(value)
    // This is read once so that the kind fallback below can infer from the same value.
    val exceptionType = json.optString("exceptionType")
    return AppInspectCrashEvent(
        crashId = json.optLong("crashId"),
        capturedAtEpochMillis = json.optLong("capturedAtEpochMillis"),
        exceptionType = exceptionType,
        message = json.optNullableString("message"),
        stackTrace = json.optString("stackTrace"),
        threadName = json.optString("threadName"),
        isFatal = json.optBoolean("isFatal", true),
        // Unknown or missing kinds fall back to a guess from the exception type
        kind = json.optNullableString("kind")?.let { name ->
            runCatching { AppInspectCrashKind.valueOf(name) }.getOrNull()
        } ?: inferCrashKind(exceptionType)
    )
}
