/*
 * Hands out inspector repositories and mock rule stores: the no-argument factories return
 * in-memory implementations, and the Context overloads return persistent implementations built on
 * that Context.
 */
package com.data.appinspect.storage

import android.content.Context
import com.data.appinspect.api.AppInspectInspectorRepository
import com.data.appinspect.api.AppInspectMockRuleStore

object AppInspectStorageBridge {
    @JvmStatic
    fun createRepository(): AppInspectInspectorRepository = InMemoryAppInspectInspectorRepository()

    @JvmStatic
    fun createRepository(context: Context): AppInspectInspectorRepository = PersistentAppInspectInspectorRepository(context)

    @JvmStatic
    fun createMockRuleStore(): AppInspectMockRuleStore = InMemoryAppInspectMockRuleStore()

    @JvmStatic
    fun createMockRuleStore(context: Context): AppInspectMockRuleStore = PersistentAppInspectMockRuleStore(context)
}
