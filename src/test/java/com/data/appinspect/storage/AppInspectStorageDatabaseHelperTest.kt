/*
 * Checks that a database left at schema version 1, with only the network event tables, opens
 * through the storage with its event kept. Crashes and mock rules must then be writable.
 */
package com.data.appinspect.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppInspectStorageDatabaseHelperTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun versionOneDatabaseKeepsItsEventsAndTakesCrashesAndRules() {
        // The old schema is written by hand into the file that the storage is expected to open.
        val path = context.getDatabasePath("appinspect_storage.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).use { database ->
            database.execSQL(
                "CREATE TABLE network_events (event_id INTEGER PRIMARY KEY, " +
                    "captured_at_epoch_millis INTEGER NOT NULL, event_json TEXT NOT NULL)",
            )
            database.execSQL(
                "CREATE TABLE inspector_state (singleton_id INTEGER PRIMARY KEY CHECK (singleton_id = 1), " +
                    "total_captured_event_count INTEGER NOT NULL DEFAULT 0, " +
                    "dropped_event_count INTEGER NOT NULL DEFAULT 0, next_event_id INTEGER NOT NULL DEFAULT 1, " +
                    "last_updated_at_epoch_millis INTEGER NOT NULL DEFAULT 0)",
            )
            // inspector_state holds a single row, because the check allows only id 1. The row
            // records one captured event and 2 as the next id, which matches the one event
            // inserted below.
            database.execSQL(
                "INSERT INTO inspector_state (singleton_id, total_captured_event_count, next_event_id) VALUES (?, ?, ?)",
                arrayOf(1, 1, 2),
            )
            database.execSQL(
                "INSERT INTO network_events VALUES (?, ?, ?)",
                arrayOf<Any>(1, 10, """{"eventId":1,"method":"GET","url":"https://example.test/v1","capturedAtEpochMillis":10}"""),
            )
            // This marks the file as version 1, and use closes it before the repository opens the
            // same file.
            database.version = 1
        }

        val repository = AppInspectStorageBridge.createRepository(context)
        assertEquals(listOf("https://example.test/v1"), repository.snapshot().networkEvents.map { it.url })
        // A crash can be recorded and a rule upserted only if the opened database has tables for
        // them.
        assertEquals(1, repository.recordCrashEvent(crashEvent(capturedAtEpochMillis = 20L)).crashEvents.size)
        assertEquals(listOf(mockRule("v3")), AppInspectStorageBridge.createMockRuleStore(context).upsertRule(mockRule("v3")))
    }
}
