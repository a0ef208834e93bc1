/*
 * Builds minimal network events, crashes and mock rules for the storage tests. Events and crashes
 * carry id 0, so the repository under test must assign the ids.
 */
package com.data.appinspect.storage

import com.data.appinspect.api.AppInspectCrashEvent
import com.data.appinspect.api.AppInspectCrashKind
import com.data.appinspect.api.AppInspectMockRule
import com.data.appinspect.api.AppInspectMockRuleSource
import com.data.appinspect.api.AppInspectNetworkEvent

/**
 * An unassigned GET event, as an interceptor would record it.
 */
internal fun networkEvent(url: String) = AppInspectNetworkEvent(
    method = "GET",
    url = url,
    capturedAtEpochMillis = 1L,
)

/**
 * An unassigned crash captured at the given time.
 */
internal fun crashEvent(capturedAtEpochMillis: Long) = AppInspectCrashEvent(
    crashId = 0L,
    capturedAtEpochMillis = capturedAtEpochMillis,
    exceptionType = "java.lang.IllegalStateException",
    stackTrace = "at Main.run(Main.kt:1)",
    threadName = "main",
    kind = AppInspectCrashKind.EXCEPTION,
)

/**
 * urlPattern and responseBody are derived from ruleId, so two calls with the same arguments build
 * equal rules. The stores' equality checks rely on this and expect RUNTIME back as the source.
 */
internal fun mockRule(ruleId: String, priority: Int = 0, updatedAtEpochMillis: Long = 1L) = AppInspectMockRule(
    ruleId = ruleId,
    priority = priority,
    isEnabled = true,
    updatedAtEpochMillis = updatedAtEpochMillis,
    source = AppInspectMockRuleSource.RUNTIME,
    urlPattern = "https://example.test/$ruleId",
    responseCode = 200,
    responseBody = """{"rule":"$ruleId"}""",
)
