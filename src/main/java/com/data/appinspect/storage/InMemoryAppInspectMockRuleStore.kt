/*
 * Keeps mock rules keyed by ruleId, plus an optional mocking override, in memory, with every read
 * and write serialized on one lock. Each rule call returns a fresh list copy of all rules in
 * insertion order, so callers never hold the live map.
 */
package com.data.appinspect.storage

import com.data.appinspect.api.AppInspectMockRule
import com.data.appinspect.api.AppInspectMockRuleStore

internal class InMemoryAppInspectMockRuleStore : AppInspectMockRuleStore {

    private val lock = Any()
    /**
     * LinkedHashMap keeps insertion order; upserting an existing ruleId replaces the rule but
     * leaves it in its original position.
     */
    private val rules = LinkedHashMap<String, AppInspectMockRule>()
    /**
     * Null is stored and returned as is, and clearRules leaves this value untouched.
     */
    private var mockingOverride: Boolean? = null

    override fun loadRuntimeRules(): List<AppInspectMockRule> {
        synchronized(lock) {
            return rules.values.toList()
        }
    }

    override fun upsertRule(rule: AppInspectMockRule): List<AppInspectMockRule> {
        synchronized(lock) {
            rules[rule.ruleId] = rule
            return rules.values.toList()
        }
    }

    override fun deleteRule(ruleId: String): List<AppInspectMockRule> {
        synchronized(lock) {
            // Deleting an unknown ruleId changes nothing and still returns the current rules.
            rules.remove(ruleId)
            return rules.values.toList()
        }
    }

    override fun clearRules(): List<AppInspectMockRule> {
        synchronized(lock) {
            rules.clear()
            return emptyList()
        }
    }

    override fun loadMockingOverride(): Boolean? {
        synchronized(lock) {
            return mockingOverride
        }
    }

    override fun saveMockingOverride(value: Boolean?) {
        synchronized(lock) {
            mockingOverride = value
        }
    }
}
