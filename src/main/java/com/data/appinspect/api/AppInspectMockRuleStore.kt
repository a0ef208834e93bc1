package com.data.appinspect.api

/**
 * Holds the runtime mock rules and the mocking override. Each rule change returns the rule list as
 * it stands afterwards.
 */
interface AppInspectMockRuleStore {
    fun loadRuntimeRules(): List<AppInspectMockRule>

    /**
     * Adds the rule, or replaces the stored rule with the same ruleId.
     */
    fun upsertRule(rule: AppInspectMockRule): List<AppInspectMockRule>

    fun deleteRule(ruleId: String): List<AppInspectMockRule>

    fun clearRules(): List<AppInspectMockRule>

    /**
     * Returns null when no override is saved.
     */
    fun loadMockingOverride(): Boolean?

    /**
     * Saving null removes the override.
     */
    fun saveMockingOverride(value: Boolean?)
}
