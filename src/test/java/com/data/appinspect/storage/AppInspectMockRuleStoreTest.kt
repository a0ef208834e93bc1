/*
 * Checks both mock rule stores. The in-memory store keeps rules in insertion order. The
 * database-backed store reloads them ordered by priority and then by newest update, and it skips
 * rows it cannot decode. Both stores keep the mocking override and tell false apart from no
 * override.
 */
package com.data.appinspect.storage

import android.content.Context
import com.data.appinspect.api.AppInspectMockRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppInspectMockRuleStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun inMemoryStoreKeepsEachRuleInItsPlaceAndTheOverride() {
        val store = AppInspectStorageBridge.createMockRuleStore()
        store.upsertRule(mockRule("a"))
        store.upsertRule(mockRule("b"))
        val updated = mockRule("a", priority = 5)

        // Upserting an existing ruleId replaces the rule where it stood, so the updated "a" stays
        // ahead of "b" even though its priority rose.
        assertEquals(listOf(updated, mockRule("b")), store.upsertRule(updated))
        assertEquals(listOf(mockRule("b")), store.deleteRule("a"))
        store.clearRules()
        assertEquals(emptyList<AppInspectMockRule>(), store.loadRuntimeRules())
        store.saveMockingOverride(true)
        assertEquals(true, store.loadMockingOverride())
    }

    @Test
    fun persistentStoreReloadsRulesByPriorityThenNewestAndTheOverride() {
        val store = AppInspectStorageBridge.createMockRuleStore(context)
        val low = mockRule("low", priority = 1, updatedAtEpochMillis = 30L)
        val older = mockRule("older", priority = 5, updatedAtEpochMillis = 10L).copy(isEnabled = false)
        val newer = mockRule("newer", priority = 5, updatedAtEpochMillis = 20L)
        listOf(low, older, newer).forEach(store::upsertRule)
        store.saveMockingOverride(true)

        val reloaded = AppInspectStorageBridge.createMockRuleStore(context)
        // Priority 5 sorts ahead of 1, and between the two rules with priority 5 the later update
        // comes first. The disabled flag on "older" survives the reload.
        assertEquals(listOf(newer, older, low), reloaded.loadRuntimeRules())
        assertEquals(true, reloaded.loadMockingOverride())
        assertEquals(listOf(newer, low), reloaded.deleteRule("older"))
        reloaded.clearRules()
        // The clear went through the reloaded store, yet the first store sees it because both read
        // the same database.
        assertEquals(emptyList<AppInspectMockRule>(), store.loadRuntimeRules())
    }

    @Test
    fun undecodableRowsAreSkippedAndNullOrFalseOverridesLoadAsSaved() {
        val store = AppInspectStorageBridge.createMockRuleStore(context)
        store.upsertRule(mockRule("kept"))
        val database = AppInspectStorageDatabases.helper(context).writableDatabase
        val insert = "INSERT INTO mock_rules (rule_id, updated_at_epoch_millis, rule_json) VALUES (?, ?, ?)"
        // Neither raw row decodes to a rule: one is not JSON, and the other's only rule has no
        // ruleId. The load therefore returns just the rule stored through the store.
        database.execSQL(insert, arrayOf<Any>("broken", 2L, "not json"))
        database.execSQL(insert, arrayOf<Any>("anonymous", 3L, """{"rules":[{"priority":9}]}"""))
        assertEquals(listOf(mockRule("kept")), store.loadRuntimeRules())

        store.saveMockingOverride(false)
        assertEquals(false, store.loadMockingOverride())
        store.saveMockingOverride(null)
        assertNull(store.loadMockingOverride())
    }
}
