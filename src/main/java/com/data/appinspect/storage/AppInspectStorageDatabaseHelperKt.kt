@file:JvmName("AppInspectStorageDatabaseHelperKt")

package com.data.appinspect.storage

import android.database.sqlite.SQLiteDatabase

internal const val AppInspectStorageDatabaseName = "appinspect_storage.db"

private const val AppInspectStorageDatabaseVersion = 3

internal const val EventsTable = "network_events"

internal const val StateTable = "inspector_state"

internal const val CrashEventsTable = "crash_events"

internal const val MockRulesTable = "mock_rules"

internal const val MockStateTable = "mock_state"

/**
 * Commits only when block returns normally. An exception skips setTransactionSuccessful, so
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
