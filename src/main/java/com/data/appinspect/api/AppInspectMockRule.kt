package com.data.appinspect.api

/**
 * Answers requests whose URL matches urlPattern with responseCode and responseBody. ruleId is the
 * key that an upsert replaces.
 */
data class AppInspectMockRule(
    val ruleId: String,
    val priority: Int,
    val isEnabled: Boolean,
    val updatedAtEpochMillis: Long,
    val source: AppInspectMockRuleSource,
    val urlPattern: String,
    val responseCode: Int,
    val responseBody: String,
)

/**
 * RUNTIME rules are the ones added while the app runs and kept by a store; BUNDLED rules ship with
 * the app.
 */
enum class AppInspectMockRuleSource {
    RUNTIME,
    BUNDLED,
}
