package com.data.appinspect.api

/**
 * The rules that AppInspectMockRuleJson.decode read from a document.
 */
data class AppInspectMockRuleDecodeResult(
    val rules: List<AppInspectMockRule>,
)
