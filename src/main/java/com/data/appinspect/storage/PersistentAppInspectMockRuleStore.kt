/*
 * Keeps mock rules and a nullable mocking switch in SQLite tables from a shared helper, and runs
 * every public read and write under one lock. Each rule is stored as a one-rule JSON string next
 * to its id, priority, enabled flag and update time, and the priority and update-time columns set
 * the load order. Upserts and deletes run in a transaction and then re-read the table, so callers
 * get the full stored list back. When a row is loaded, the rules are tagged as runtime-sourced,
 * and rows whose JSON yields no rule are dropped.
 */
package com.data.appinspect.storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.data.appinspect.api.AppInspectMockRule
import com.data.appinspect.api.AppInspectMockRuleJson
import com.data.appinspect.api.AppInspectMockRuleSource
import com.data.appinspect.api.AppInspectMockRuleStore

class PersistentAppInspectMockRuleStore(
    context: Context,
) : AppInspectMockRuleStore {

    /**
     * Held around each write and the reload that follows it, so no other call on this instance can
     * land between them.
     */
    private val lock = Any()
    private val databaseHelper: AppInspectStorageDatabaseHelper =
        AppInspectStorageDatabases.helper(context)

    override fun loadRuntimeRules(): List<AppInspectMockRule> {
        synchronized(lock) {
            return loadRulesLocked()
        }
    }

    override fun upsertRule(rule: AppInspectMockRule): List<AppInspectMockRule> {
        synchronized(lock) {
            val database = databaseHelper.writableDatabase
            database.beginTransaction()
            try {
                val values = ContentValues().apply {
                    put("rule_id", rule.ruleId)
                    put(
                        "updated_at_epoch_millis",
                        rule.updatedAtEpochMillis,
                    )
                    put("priority", rule.priority)
                    put(
                        "is_enabled",
                        if (rule.isEnabled) 1 else 0,
                    )
                    put("rule_json", encodeRule(rule))
                }
                // With CONFLICT_REPLACE, a row that collides on a unique constraint is replaced
                // rather than making the insert fail.
                database.insertWithOnConflict(
                    "mock_rules",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            // Runs after endTransaction but still inside the lock, so the returned list includes
            // the committed write.
            return loadRulesLocked()
        }
    }

    override fun deleteRule(ruleId: String): List<AppInspectMockRule> {
        synchronized(lock) {
            val database = databaseHelper.writableDatabase
            database.beginTransaction()
            try {
                database.delete(
                    "mock_rules",
                    "rule_id = ?",
                    arrayOf(ruleId),
                )
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            return loadRulesLocked()
        }
    }

    override fun clearRules(): List<AppInspectMockRule> {
        synchronized(lock) {
            val database = databaseHelper.writableDatabase
            database.beginTransaction()
            try {
                database.delete("mock_rules", null, null)
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            // Returns an empty list directly instead of re-reading, because every row was just
            // deleted.
            return emptyList()
        }
    }

    /**
     * Yields null both when no state row exists and when the stored value is NULL, and otherwise
     * treats any nonzero integer as true.
     */
    override fun loadMockingOverride(): Boolean? = synchronized(lock) {
        val database = databaseHelper.readableDatabase
        database.query(
            "mock_state",
            arrayOf("is_mocking_enabled"),
            "singleton_id = ?",
            arrayOf("1"),
            null,
            null,
            null,
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return@use null
            }
            if (cursor.isNull(0)) {
                null
            } else {
                cursor.getInt(0) != 0
            }
        }
    }

    /**
     * Always writes key singleton_id 1, the row loadMockingOverride reads, and a null argument is
     * stored as NULL, which loads back as null.
     */
    override fun saveMockingOverride(value: Boolean?) = synchronized(lock) {
        val database = databaseHelper.writableDatabase
        database.beginTransaction()
        try {
            val values = ContentValues().apply {
                put(
                    "singleton_id",
                    1,
                )
                if (value == null) {
                    putNull("is_mocking_enabled")
                } else {
                    put(
                        "is_mocking_enabled",
                        if (value) 1 else 0,
                    )
                }
            }
            database.insertWithOnConflict(
                "mock_state",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE,
            )
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Called only while lock is held. Rows come back highest priority first, with ties going to
     * the newest update: two priority-5 rules updated at 200 and 100 load with the 200 one first.
     */
    private fun loadRulesLocked(): List<AppInspectMockRule> {
        val rules = mutableListOf<AppInspectMockRule>()
        databaseHelper.readableDatabase.query(
            "mock_rules",
            arrayOf("rule_json"),
            null,
            null,
            null,
            null,
            "priority DESC, updated_at_epoch_millis DESC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // A row whose JSON decodes to no rule is skipped rather than failing the whole
                // load.
                decodeRule(cursor.getString(0))?.let(rules::add)
            }
        }
        return rules
    }

    /**
     * Wraps the single rule in a one-element list without metadata, and decodeRule takes the first
     * element back out.
     */
    private fun encodeRule(rule: AppInspectMockRule): String {
        return AppInspectMockRuleJson.encode(listOf(rule), includeMeta = false)
    }

    /**
     * Asks the decoder for the RUNTIME source, keeps only the first decoded rule, and returns null
     * when decoding yields none.
     */
    private fun decodeRule(json: String): AppInspectMockRule? {
        return AppInspectMockRuleJson.decode(
            rawJson = json,
            source = AppInspectMockRuleSource.RUNTIME,
        ).rules.firstOrNull()
    }
}
