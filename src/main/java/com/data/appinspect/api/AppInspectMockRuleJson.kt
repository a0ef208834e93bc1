package com.data.appinspect.api

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads and writes mock rules as a {"rules":[...]} document. A rule's source is not written: decode
 * gives every rule the source that its caller names.
 */
object AppInspectMockRuleJson {
    private const val documentVersion = 1

    /**
     * With includeMeta the document also carries its "version".
     */
    fun encode(rules: List<AppInspectMockRule>, includeMeta: Boolean): String {
        return JSONObject().apply {
            if (includeMeta) {
                put("version", documentVersion)
            }
            put(
                "rules",
                JSONArray().apply {
                    rules.forEach { rule ->
                        put(
                            JSONObject().apply {
                                put("ruleId", rule.ruleId)
                                put("priority", rule.priority)
                                put("isEnabled", rule.isEnabled)
                                put("updatedAtEpochMillis", rule.updatedAtEpochMillis)
                                put("urlPattern", rule.urlPattern)
                                put("responseCode", rule.responseCode)
                                put("responseBody", rule.responseBody)
                            },
                        )
                    }
                },
            )
        }.toString()
    }

    /**
     * Text that is not such a document decodes to no rules, and an entry that is not an object or
     * has no ruleId is skipped, so neither throws.
     */
    fun decode(rawJson: String, source: AppInspectMockRuleSource): AppInspectMockRuleDecodeResult {
        val entries = try {
            JSONObject(rawJson).optJSONArray("rules")
        } catch (exception: JSONException) {
            null
        } ?: return AppInspectMockRuleDecodeResult(rules = emptyList())
        return AppInspectMockRuleDecodeResult(
            rules = buildList {
                for (index in 0 until entries.length()) {
                    val entry = entries.optJSONObject(index) ?: continue
                    if (entry.isNull("ruleId")) continue
                    add(
                        AppInspectMockRule(
                            ruleId = entry.optString("ruleId"),
                            priority = entry.optInt("priority"),
                            // A missing flag reads as enabled, as the mock_rules column defaults.
                            isEnabled = entry.optBoolean("isEnabled", true),
                            updatedAtEpochMillis = entry.optLong("updatedAtEpochMillis"),
                            source = source,
                            urlPattern = entry.optString("urlPattern"),
                            responseCode = entry.optInt("responseCode"),
                            responseBody = entry.optString("responseBody"),
                        ),
                    )
                }
            },
        )
    }
}
