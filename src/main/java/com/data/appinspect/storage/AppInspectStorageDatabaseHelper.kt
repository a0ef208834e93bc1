/*
 * Defines the SQLite schema for persistent storage: network events, a single inspector state row,
 * crash events, mock rules and a single mock state row. A fresh database gets every table in
 * onCreate, while onUpgrade adds only the tables an older version lacks, so both paths end at
 * version 3. Multi-statement work goes through useTransaction so it commits or rolls back as one
 * unit.
 */
package com.data.appinspect.storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class AppInspectStorageDatabaseHelper(context: Context) :
    SQLiteOpenHelper(
        context,
        AppInspectStorageDatabaseName,
        null,
        AppInspectStorageDatabaseVersion,
    ) {
    override fun onConfigure(database: SQLiteDatabase) {
        // Set in onConfigure, which runs before onCreate or onUpgrade, so every connection uses
        // write-ahead logging.
        database.enableWriteAheadLogging()
    }

    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(
            """
            CREATE TABLE $EventsTable (
                event_id INTEGER PRIMARY KEY,
                captured_at_epoch_millis INTEGER NOT NULL,
                event_json TEXT NOT NULL
            )
            """.trimIndent(),
        )
        // The CHECK on singleton_id allows only the row with id 1, so all counters live in that
        // one row.
        database.execSQL(
            """
            CREATE TABLE $StateTable (
                singleton_id INTEGER PRIMARY KEY CHECK (singleton_id = 1),
                total_captured_event_count INTEGER NOT NULL DEFAULT 0,
                dropped_event_count INTEGER NOT NULL DEFAULT 0,
                next_event_id INTEGER NOT NULL DEFAULT 1,
                last_updated_at_epoch_millis INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )
        val defaultState =
            ContentValues().apply {
                put("singleton_id", 1)
                put("total_captured_event_count", 0)
                put("dropped_event_count", 0)
                put("next_event_id", 1)
                put("last_updated_at_epoch_millis", 0)
            }
        // Seeds the single state row so later updates have a row to change, with next_event_id
        // starting at 1.
        database.insert(StateTable, null, defaultState)
        // The newer tables are created here too, because onUpgrade does not run on a fresh
        // database.
        createCrashEventsTable(database)
        createMockRulesTable(database)
        createMockStateTable(database)
    }

    override fun onUpgrade(
        database: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int,
    ) {
        // Each step adds the tables introduced by that schema version.
        if (oldVersion < 2) {
            createCrashEventsTable(database)
        }
        // A version 1 database passes both checks and gets all three newer tables, while a version
        // 2 database gets only the two mock tables.
        if (oldVersion < 3) {
            createMockRulesTable(database)
            createMockStateTable(database)
        }
    }

    private fun createCrashEventsTable(database: SQLiteDatabase) {
        database.execSQL(
            """
            CREATE TABLE $CrashEventsTable (
                crash_id INTEGER PRIMARY KEY,
                captured_at_epoch_millis INTEGER NOT NULL,
                crash_json TEXT NOT NULL
            )
            """.trimIndent(),
        )
    }

    private fun createMockRulesTable(database: SQLiteDatabase) {
        database.execSQL(
            """
            CREATE TABLE $MockRulesTable (
                rule_id TEXT PRIMARY KEY,
                updated_at_epoch_millis INTEGER NOT NULL,
                priority INTEGER NOT NULL DEFAULT 0,
                is_enabled INTEGER NOT NULL DEFAULT 1,
                rule_json TEXT NOT NULL
            )
            """.trimIndent(),
        )
    }

    private fun createMockStateTable(database: SQLiteDatabase) {
        database.execSQL(
            """
            CREATE TABLE $MockStateTable (
                singleton_id INTEGER PRIMARY KEY CHECK (singleton_id = 1),
                is_mocking_enabled INTEGER
            )
            """.trimIndent(),
        )
        val defaultState =
            ContentValues().apply {
                put("singleton_id", 1)
                // The flag starts as NULL rather than 0 or 1, so the row exists but the flag is
                // unset.
                putNull("is_mocking_enabled")
            }
        database.insert(MockStateTable, null, defaultState)
    }
}

internal const val AppInspectStorageDatabaseName = "appinspect_storage.db"

/**
 * Raising this number runs onUpgrade on existing databases, so each increase needs a matching
 * oldVersion step there.
 */
private const val AppInspectStorageDatabaseVersion = 3

internal const val EventsTable = "network_events"

internal const val StateTable = "inspector_state"

internal const val CrashEventsTable = "crash_events"

internal const val MockRulesTable = "mock_rules"

internal const val MockStateTable = "mock_state"

/**
 * Commits only when block returns normally; if block throws, setTransactionSuccessful is skipped,
 * endTransaction rolls the work back and the exception propagates.
 */
internal inline fun <T> SQLiteDatabase.useTransaction(block: (SQLiteDatabase) -> T): T {
    beginTransaction()
    try {
        val result = block(this)
        setTransactionSuccessful()
        return result
    } finally {
        endTransaction()
    }
}
