/*
 * Keeps network and crash event records in SQLite, with an in-memory cache that mirrors the tables
 * and is loaded on first use. Every public operation takes one lock, loads the cache if needed,
 * changes rows inside a transaction together with the cached lists, then builds a snapshot from
 * the cache. Record calls notify observers while still holding the lock; the other mutations
 * return a DispatchResult and notify after releasing it, and only when something changed. Each
 * event is stored as JSON text by the serialize and deserialize functions at the bottom, with its
 * id and capture time also in their own columns. A single state row holds the counters and the
 * next network event id.
 */
package com.data.appinspect.storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.data.appinspect.api.AppInspectConfiguration
import com.data.appinspect.api.AppInspectCrashEvent
import com.data.appinspect.api.AppInspectCrashKind
import com.data.appinspect.api.AppInspectInspectorRepository
import com.data.appinspect.api.AppInspectInspectorSnapshot
import com.data.appinspect.api.AppInspectInspectorSnapshotObserver
import com.data.appinspect.api.AppInspectMetadataSnapshot
import com.data.appinspect.api.AppInspectNameValue
import com.data.appinspect.api.AppInspectNetworkEvent
import com.data.appinspect.api.AppInspectNetworkEventOutcome
import com.data.appinspect.api.AppInspectNetworkFailure
import com.data.appinspect.api.AppInspectPayloadCaptureState
import com.data.appinspect.api.AppInspectPayloadPreview
import com.data.appinspect.api.AppInspectRegistration
import com.data.appinspect.api.inferCrashKind

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every field below except observers is read or written only inside synchronized(lock), and each
 * function named with a Locked suffix expects its caller to hold that lock.
 */
internal class PersistentAppInspectInspectorRepository(
    context: Context,
) : AppInspectInspectorRepository {
    /**
     * Guards the cache, the counters and each begin/end transaction sequence, so two calls never
     * interleave their row changes.
     */
    private val lock = Any()
    /**
     * A copy-on-write list lets observers be added or removed from any thread, including outside
     * the lock, while a dispatch iterates over a stable copy.
     */
    private val observers = CopyOnWriteArrayList<AppInspectInspectorSnapshotObserver>()
    private val databaseHelper = AppInspectStorageDatabases.helper(context)

    /**
     * Held only in memory, so it is the default value until updateInspectorContext supplies one.
     */
    private var metadataSnapshot: AppInspectMetadataSnapshot = AppInspectMetadataSnapshot()
    /**
     * Starts from the default configuration and is not read from the database; 0 means no network
     * event is kept at all.
     */
    private var retentionLimit: Int = AppInspectConfiguration().retention.maxCapturedEvents
    /**
     * Ordered oldest first, because loading sorts by event_id and recording appends, so trimming
     * always removes from the front.
     */
    private var cachedEvents: MutableList<AppInspectNetworkEvent> = mutableListOf()
    /**
     * Also oldest first; snapshotLocked reverses it for readers.
     */
    private var cachedCrashEvents: MutableList<AppInspectCrashEvent> = mutableListOf()
    /**
     * In-memory copy of the inspector_state row; it is changed in place and then written back with
     * persistStateLocked in the same transaction.
     */
    private var persistedState: PersistedRepositoryState = PersistedRepositoryState()
    private var isCacheLoaded: Boolean = false
    /**
     * Kept only in memory and rebuilt on load from the largest stored crash id.
     */
    private var nextCrashId: Long = 1L

    /**
     * Has no side effects beyond the first cache load and never notifies observers.
     */
    override fun snapshot(): AppInspectInspectorSnapshot = synchronized(lock) {
        ensureCacheLoadedLocked()
        snapshotLocked()
    }

    /**
     * Replaces the metadata and retention limit and trims stored events to the new limit. For
     * example, lowering the limit to 40 with 60 cached events deletes the 20 oldest rows and adds
     * 20 to droppedEventCount.
     */
    override fun updateInspectorContext(
        metadataSnapshot: AppInspectMetadataSnapshot,
        retentionLimit: Int,
    ): AppInspectInspectorSnapshot {
        val dispatchResult = synchronized(lock) {
            ensureCacheLoadedLocked()
            // Taken before any field changes, so the comparison below sees metadata, limit and
            // trimming changes together.
            val previousSnapshot = snapshotLocked()
            this.metadataSnapshot = metadataSnapshot
            // A negative limit becomes 0, which trimToRetentionLocked treats as dropping every
            // stored event.
            this.retentionLimit = retentionLimit.coerceAtLeast(0)
            val now = System.currentTimeMillis()
            val writableDatabase = databaseHelper.writableDatabase
            writableDatabase.beginTransaction()
            try {
                trimToRetentionLocked(writableDatabase)
                val nextSnapshot = snapshotLocked()
                val shouldDispatch = nextSnapshot != previousSnapshot
                // The timestamp is bumped and the state row written only when the snapshot
                // differs, so a repeated identical update writes nothing and notifies no one.
                if (shouldDispatch) {
                    persistedState.lastUpdatedAtEpochMillis = now
                    persistStateLocked(writableDatabase, persistedState)
                }
                // Built again after the timestamp change so the returned snapshot carries the new
                // lastUpdatedAtEpochMillis.
                DispatchResult(
                    snapshot = snapshotLocked(),
                    shouldDispatch = shouldDispatch,
                ).also {
                    // Marked successful last, so any exception earlier makes endTransaction roll
                    // back the deleted rows and the state write.
                    writableDatabase.setTransactionSuccessful()
                }
            } finally {
                writableDatabase.endTransaction()
            }
        }
        // Runs after the synchronized block, so observer callbacks execute without the lock held.
        dispatchIfNeeded(dispatchResult)
        return dispatchResult.snapshot
    }

    /**
     * Every event counts toward totalCapturedEventCount, even when it is dropped at once. With a
     * limit of 0, total and dropped each rise by 1 and nothing is stored; with a limit of 3 and 3
     * cached events, the new one is stored, the oldest is deleted and dropped rises by 1.
     */
    override fun recordNetworkEvent(event: AppInspectNetworkEvent): AppInspectInspectorSnapshot = synchronized(lock) {
        ensureCacheLoadedLocked()
        val writableDatabase = databaseHelper.writableDatabase
        writableDatabase.beginTransaction()
        try {
            // An id of 0 means "unassigned" and takes the next counter value. For example, with
            // `nextEventId` 5 the event gets id 5 and the counter moves to 6. A caller-supplied id
            // moves the counter to that id + 1 only when that is higher, so it never goes back.
            val normalizedEvent = event.copy(
                eventId = if (event.eventId != 0L) {
                    event.eventId
                } else {
                    persistedState.nextEventId
                },
            )
            persistedState.totalCapturedEventCount += 1
            persistedState.lastUpdatedAtEpochMillis = System.currentTimeMillis()
            persistedState.nextEventId = maxOf(persistedState.nextEventId, normalizedEvent.eventId + 1L)

            // A zero limit skips the insert entirely instead of inserting and then trimming.
            if (retentionLimit == 0) {
                persistedState.droppedEventCount += 1
            } else {
                // insertOrThrow raises on a failed insert, so the cache append below is skipped
                // and the transaction is not marked successful.
                insertEventLocked(writableDatabase, normalizedEvent)
                cachedEvents += normalizedEvent
                // Trimming after the append makes the new event count toward the limit, so the
                // oldest one is removed.
                trimToRetentionLocked(writableDatabase)
            }

            // The counters are written in the same transaction as the rows, so they commit or roll
            // back together.
            persistStateLocked(writableDatabase, persistedState)
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
        // Observers hear of a record before the lock is released, so records made at the same time
        // reach them in order.
        snapshotLocked().also { snapshot ->
            observers.forEach { observer ->
                observer.onSnapshotChanged(snapshot)
            }
        }
    }

    /**
     * Applies the transform to every cached event and rewrites the whole table only when the
     * result differs; totalCapturedEventCount and droppedEventCount are left unchanged.
     */
    override fun transformNetworkEvents(
        transform: (AppInspectNetworkEvent) -> AppInspectNetworkEvent,
    ): AppInspectInspectorSnapshot {
        val dispatchResult = synchronized(lock) {
            ensureCacheLoadedLocked()
            // A copy, so the transform works over a fixed list even as the cache is replaced
            // below.
            val previousEvents = cachedEvents.toList()
            val transformedEvents = previousEvents.map(transform)
            // List equality compares element by element, so a transform that returns equal events
            // writes nothing and notifies no one.
            if (previousEvents == transformedEvents) {
                DispatchResult(snapshotLocked(), shouldDispatch = false)
            } else {
                val writableDatabase = databaseHelper.writableDatabase
                writableDatabase.beginTransaction()
                try {
                    // All rows are deleted and reinserted instead of updated, so events whose ids
                    // changed are stored under their new ids.
                    writableDatabase.delete("network_events", null, null)
                    transformedEvents.forEach { event ->
                        insertEventLocked(writableDatabase, event)
                    }
                    cachedEvents = transformedEvents.toMutableList()
                    // Recomputed from the transformed ids rather than kept, so it can go down: ids
                    // 4 and 9 give 10, and an empty list gives 1.
                    persistedState.nextEventId = (transformedEvents.maxOfOrNull { it.eventId } ?: 0L) + 1L
                    persistedState.lastUpdatedAtEpochMillis = System.currentTimeMillis()
                    persistStateLocked(writableDatabase, persistedState)
                    writableDatabase.setTransactionSuccessful()
                } finally {
                    writableDatabase.endTransaction()
                }
                DispatchResult(snapshotLocked(), shouldDispatch = true)
            }
        }
        dispatchIfNeeded(dispatchResult)
        return dispatchResult.snapshot
    }

    /**
     * Deletes only network events and resets every counter, including the captured and dropped
     * totals; crash events stay.
     */
    override fun clearNetworkEvents(): AppInspectInspectorSnapshot {
        val dispatchResult = synchronized(lock) {
            ensureCacheLoadedLocked()
            val previousSnapshot = snapshotLocked()
            val writableDatabase = databaseHelper.writableDatabase
            writableDatabase.beginTransaction()
            try {
                writableDatabase.delete("network_events", null, null)
                cachedEvents.clear()
                // A fresh state means total 0, dropped 0 and next id 1, with only the timestamp
                // set to now.
                persistedState = PersistedRepositoryState(
                    nextEventId = 1L,
                    lastUpdatedAtEpochMillis = System.currentTimeMillis(),
                )
                persistStateLocked(writableDatabase, persistedState)
                writableDatabase.setTransactionSuccessful()
            } finally {
                writableDatabase.endTransaction()
            }
            val nextSnapshot = snapshotLocked()
            DispatchResult(
                snapshot = nextSnapshot,
                shouldDispatch = nextSnapshot != previousSnapshot,
            )
        }
        dispatchIfNeeded(dispatchResult)
        return dispatchResult.snapshot
    }

    /**
     * Crash events are not bound by retentionLimit and leave the network counters alone, changing
     * only lastUpdatedAtEpochMillis. With nextCrashId 8, an event with id 0 gets 8 and the counter
     * moves to 9; a supplied id 20 moves it to 21.
     */
    override fun recordCrashEvent(event: AppInspectCrashEvent): AppInspectInspectorSnapshot = synchronized(lock) {
        ensureCacheLoadedLocked()
        val writableDatabase = databaseHelper.writableDatabase
        writableDatabase.beginTransaction()
        try {
            val normalizedEvent = event.copy(
                crashId = if (event.crashId != 0L) {
                    event.crashId
                } else {
                    nextCrashId
                },
            )
            // maxOf keeps the counter from going back when a caller supplies an id lower than it.
            nextCrashId = maxOf(nextCrashId, normalizedEvent.crashId + 1L)
            insertCrashEventLocked(writableDatabase, normalizedEvent)
            cachedCrashEvents += normalizedEvent
            // Trimming after the insert applies the cap of MaxPersistedCrashEvents to the list
            // that includes the new event.
            trimCrashEventsLocked(writableDatabase)
            persistedState.lastUpdatedAtEpochMillis = System.currentTimeMillis()
            persistStateLocked(writableDatabase, persistedState)
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
        // Observers hear of a record before the lock is released, so records made at the same time
        // reach them in order.
        snapshotLocked().also { snapshot ->
            observers.forEach { observer ->
                observer.onSnapshotChanged(snapshot)
            }
        }
    }

    /**
     * Writes and notifies only when there was at least one crash event, so clearing an empty list
     * leaves the timestamp as it was.
     */
    override fun clearCrashEvents(): AppInspectInspectorSnapshot {
        val dispatchResult = synchronized(lock) {
            ensureCacheLoadedLocked()
            val hadData = cachedCrashEvents.isNotEmpty()
            if (hadData) {
                val writableDatabase = databaseHelper.writableDatabase
                writableDatabase.beginTransaction()
                try {
                    writableDatabase.delete("crash_events", null, null)
                    cachedCrashEvents.clear()
                    persistedState.lastUpdatedAtEpochMillis = System.currentTimeMillis()
                    persistStateLocked(writableDatabase, persistedState)
                    writableDatabase.setTransactionSuccessful()
                } finally {
                    writableDatabase.endTransaction()
                }
            }
            DispatchResult(
                snapshot = snapshotLocked(),
                shouldDispatch = hadData,
            )
        }
        dispatchIfNeeded(dispatchResult)
        return dispatchResult.snapshot
    }

    /**
     * The new observer gets the current snapshot at once on the caller's thread. Registering the
     * same observer twice adds two entries, and each registration's removal takes out one.
     */
    override fun addObserver(observer: AppInspectInspectorSnapshotObserver): AppInspectRegistration {
        observers += observer
        observer.onSnapshotChanged(snapshot())
        return AppInspectRegistration {
            observers -= observer
        }
    }

    /**
     * Lists are copied so a snapshot does not change as the cache changes later; network events
     * come oldest first and crash events newest first.
     */
    private fun snapshotLocked(): AppInspectInspectorSnapshot {
        return AppInspectInspectorSnapshot(
            metadataSnapshot = metadataSnapshot,
            networkEvents = cachedEvents.toList(),
            crashEvents = cachedCrashEvents.reversed(),
            retentionLimit = retentionLimit,
            totalCapturedEventCount = persistedState.totalCapturedEventCount,
            droppedEventCount = persistedState.droppedEventCount,
            lastUpdatedAtEpochMillis = persistedState.lastUpdatedAtEpochMillis,
        )
    }

    /**
     * Only the JSON column is read, so each event's id comes from its JSON rather than from the
     * event_id column.
     */
    private fun queryEventsLocked(database: SQLiteDatabase): List<AppInspectNetworkEvent> {
        val events = mutableListOf<AppInspectNetworkEvent>()
        database.query(
            "network_events",
            arrayOf("event_json"),
            null,
            null,
            null,
            null,
            "event_id ASC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                events += deserializeNetworkEvent(cursor.getString(0))
            }
        }
        return events
    }

    /**
     * Reads the row with singleton_id 1. When that row is missing, as in a new database, it writes
     * and returns the default state so later reads find it.
     */
    private fun readStateLocked(database: SQLiteDatabase): PersistedRepositoryState {
        database.query(
            "inspector_state",
            arrayOf(
                "total_captured_event_count",
                "dropped_event_count",
                "next_event_id",
                "last_updated_at_epoch_millis",
            ),
            "singleton_id = 1",
            null,
            null,
            null,
            null,
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return PersistedRepositoryState().also { state ->
                    persistStateLocked(database, state)
                }
            }
            // The two counts are read as Int to match PersistedRepositoryState, while the id and
            // time are read as Long.
            return PersistedRepositoryState(
                totalCapturedEventCount = cursor.getInt(0),
                droppedEventCount = cursor.getInt(1),
                nextEventId = cursor.getLong(2),
                lastUpdatedAtEpochMillis = cursor.getLong(3),
            )
        }
    }

    /**
     * Writes the whole state as one row with the fixed singleton_id 1, the same row
     * readStateLocked reads.
     */
    private fun persistStateLocked(database: SQLiteDatabase, state: PersistedRepositoryState) {
        val values = ContentValues().apply {
            put("singleton_id", 1)
            put("total_captured_event_count", state.totalCapturedEventCount)
            put("dropped_event_count", state.droppedEventCount)
            put("next_event_id", state.nextEventId)
            put("last_updated_at_epoch_millis", state.lastUpdatedAtEpochMillis)
        }
        // CONFLICT_REPLACE makes an insert that conflicts on a key replace the old row instead of
        // failing.
        database.insertWithOnConflict(
            "inspector_state",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Returns how many events were removed, all of them counted as dropped. With 7 cached events
     * and a limit of 5, the 2 oldest ids are deleted and dropped rises by 2; with a limit of 0,
     * all 7 go.
     */
    private fun trimToRetentionLocked(database: SQLiteDatabase): Int {
        if (retentionLimit <= 0) {
            val removedCount = cachedEvents.size
            if (removedCount == 0) return 0
            database.delete("network_events", null, null)
            cachedEvents.clear()
            persistedState.droppedEventCount += removedCount
            return removedCount
        }

        val removeCount = (cachedEvents.size - retentionLimit).coerceAtLeast(0)
        if (removeCount == 0) return 0

        // The ids are collected before the cache shrinks, because the front entries are removed
        // right after.
        val idsToRemove = cachedEvents.take(removeCount).map { it.eventId }
        deleteEventsByIdsLocked(database, idsToRemove)
        repeat(removeCount) {
            cachedEvents.removeAt(0)
        }
        persistedState.droppedEventCount += removeCount
        return removeCount
    }

    /**
     * Runs once per instance. It opens the writable database because readStateLocked may write the
     * default state row.
     */
    private fun ensureCacheLoadedLocked() {
        if (isCacheLoaded) return
        val database = databaseHelper.writableDatabase
        persistedState = readStateLocked(database)
        cachedEvents = queryEventsLocked(database).toMutableList()
        cachedCrashEvents = queryCrashEventsLocked(database).toMutableList()
        // The largest stored crash id plus one, for example 8 for stored ids 3 and 7, and 1 when
        // there are no crash events.
        nextCrashId = (cachedCrashEvents.maxOfOrNull { it.crashId } ?: 0L) + 1L
        isCacheLoaded = true
    }

    /**
     * Returns crash events in crash_id order, oldest first, matching how cachedCrashEvents is
     * kept.
     */
    private fun queryCrashEventsLocked(database: SQLiteDatabase): List<AppInspectCrashEvent> {
        val events = mutableListOf<AppInspectCrashEvent>()
        database.query(
            "crash_events",
            arrayOf("crash_json"),
            null,
            null,
            null,
            null,
            "crash_id ASC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                events += deserializeCrashEvent(cursor.getString(0))
            }
        }
        return events
    }

    /**
     * Stores the id and capture time in their own columns next to the full JSON, which is the only
     * column read back.
     */
    private fun insertCrashEventLocked(database: SQLiteDatabase, event: AppInspectCrashEvent) {
        val values = ContentValues().apply {
            put("crash_id", event.crashId)
            put("captured_at_epoch_millis", event.capturedAtEpochMillis)
            put("crash_json", serializeCrashEvent(event))
        }
        database.insertOrThrow("crash_events", null, values)
    }

    /**
     * Removes from the front of the oldest-first list, so 51 cached events lose the single oldest
     * one. Unlike network trimming, it adds nothing to droppedEventCount.
     */
    private fun trimCrashEventsLocked(database: SQLiteDatabase) {
        // Keep at most the 50 most recent crash events.
        val removeCount = (cachedCrashEvents.size - MaxPersistedCrashEvents).coerceAtLeast(0)
        if ( removeCount == 0) return

        val idsToRemove = cachedCrashEvents.take(removeCount).map { it.crashId }
        // One placeholder per id, with the ids bound as string arguments in the same order.
        val placeholders = idsToRemove.joinToString(separator = ",") { "?" }
        database.delete(
            "crash_events",
            "crash_id IN ($placeholders)",
            idsToRemove.map(Long::toString).toTypedArray(),
        )
        repeat(removeCount) {
            cachedCrashEvents.removeAt(0)
        }
    }

    /**
     * Same layout as insertCrashEventLocked: id and capture time in columns, the full event as
     * JSON.
     */
    private fun insertEventLocked(database: SQLiteDatabase, event: AppInspectNetworkEvent) {
        val values = ContentValues().apply {
            put("event_id", event.eventId)
            put("captured_at_epoch_millis", event.capturedAtEpochMillis)
            put("event_json", serializeNetworkEvent(event))
        }
        database.insertOrThrow("network_events", null, values)
    }

    private fun deleteEventsByIdsLocked(database: SQLiteDatabase, eventIds: List<Long>) {
        // With no ids there is nothing to delete, so no statement is run.
        if (eventIds.isEmpty()) return
        val placeholders = eventIds.joinToString(separator = ",") { "?" }
        database.delete(
            "network_events",
            "event_id IN ($placeholders)",
            eventIds.map { it.toString() }.toTypedArray(),
        )
    }

    /**
     * Uses the snapshot built under the lock, so every observer sees the state as it was when the
     * change was made.
     */
    private fun dispatchIfNeeded(dispatchResult: DispatchResult) {
        if (!dispatchResult.shouldDispatch) return
        observers.forEach { observer ->
            observer.onSnapshotChanged(dispatchResult.snapshot)
        }
    }

    /**
     * Carries the snapshot and the decision to notify out of the synchronized block to
     * dispatchIfNeeded.
     */
    private data class DispatchResult(
        val snapshot: AppInspectInspectorSnapshot,
        val shouldDispatch: Boolean,
    )

    /**
     * The defaults describe a new, empty store; readStateLocked returns them when no row exists,
     * and clearNetworkEvents uses them with only the timestamp set.
     */
    private data class PersistedRepositoryState(
        var totalCapturedEventCount: Int = 0,
        var droppedEventCount: Int = 0,
        var nextEventId: Long = 1L,
        var lastUpdatedAtEpochMillis: Long = 0L,
    )
}

/**
 * A fixed cap for stored crash events, independent of the configured network retention limit.
 */
private const val MaxPersistedCrashEvents = 50

/**
 * The keys must match those read by deserializeNetworkEvent. A null value passed to JSONObject.put
 * removes the key, and isNull on read reports a missing key as null, so null fields come back as
 * null.
 */
internal fun serializeNetworkEvent(event: AppInspectNetworkEvent): String {
    return JSONObject().apply {
        put("eventId", event.eventId)
        put("captureSource", event.captureSource)
        put("method", event.method)
        put("url", event.url)
        put("scheme", event.scheme)
        put("host", event.host)
        put("path", event.path)
        put("protocol", event.protocol)
        put("capturedAtEpochMillis", event.capturedAtEpochMillis)
        put("durationMillis", event.durationMillis)
        // The outcome enum is stored by name, so renaming an enum constant changes which stored
        // names it can read back.
        put("outcome", event.outcome.name)
        put("responseCode", event.responseCode)
        put("requestHeaders", event.requestHeaders.toJsonArray())
        put("queryParameters", event.queryParameters.toJsonArray())
        put("responseHeaders", event.responseHeaders.toJsonArray())
        put("requestBody", event.requestBody?.toJson())
        put("responseBody", event.responseBody?.toJson())
        put("requestContentType", event.requestContentType)
        put("responseContentType", event.responseContentType)
        put("requestPayloadSizeBytes", event.requestPayloadSizeBytes)
        put("responsePayloadSizeBytes", event.responsePayloadSizeBytes)
        put("failure", event.failure?.toJson())
        put("curlCommand", event.curlCommand)
    }.toString()
}

/**
 * Missing fields fall back to defaults: captureSource becomes "manual", a blank or missing outcome
 * becomes SUCCESS, and missing header or parameter arrays become empty lists.
 */
internal fun deserializeNetworkEvent(value: String): AppInspectNetworkEvent {
    val json = JSONObject(value)

    return AppInspectNetworkEvent(
        eventId = json.optLong("eventId"),
        captureSource = json.optString("captureSource", "manual"),
        method = json.optString("method"),
        url = json.optString("url"),
        scheme = json.optNullableString("scheme"),
        host = json.optNullableString("host"),
        path = json.optNullableString("path"),
        protocol = json.optNullableString("protocol"),
        capturedAtEpochMillis = json.optLong("capturedAtEpochMillis"),
        durationMillis = json.optNullableLong("durationMillis"),
        outcome = json.optString("outcome")
            .takeIf { it.isNotBlank() }
            ?.let(AppInspectNetworkEventOutcome::valueOf)
            ?: AppInspectNetworkEventOutcome.SUCCESS,
        responseCode = json.optNullableInt("responseCode"),
        requestHeaders = json.optJSONArray("requestHeaders").toNameValueList(),
        queryParameters = json.optJSONArray("queryParameters").toNameValueList(),
        responseHeaders = json.optJSONArray("responseHeaders").toNameValueList(),
        requestBody = json.optJSONObject("requestBody")?.toPayloadPreview(),
        responseBody = json.optJSONObject("responseBody")?.toPayloadPreview(),
        requestContentType = json.optNullableString("requestContentType"),
        responseContentType = json.optNullableString("responseContentType"),
        requestPayloadSizeBytes = json.optNullableLong("requestPayloadSizeBytes"),
        responsePayloadSizeBytes = json.optNullableLong("responsePayloadSizeBytes"),
        failure = json.optJSONObject("failure")?.toNetworkFailure(),
        curlCommand = json.optNullableString("curlCommand")
    )
}

/**
 * Each pair becomes a JSON object with name and value keys, in list order.
 */
private fun List<AppInspectNameValue>.toJsonArray(): JSONArray = JSONArray().apply {
    this@toJsonArray.forEach { value ->
        put(
            JSONObject().apply {
                put("name", value.name)
                put("value", value.value)
            }
        )
    }
}

/**
 * A missing array gives an empty list, and entries that are not JSON objects are skipped.
 */
private fun JSONArray?.toNameValueList(): List<AppInspectNameValue> {
    if (this == null) {
        return emptyList()
    }

    return buildList {
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            add(
                AppInspectNameValue(
                    name = item.optString("name"),
                    value = item.optString("value")
                )
            )
        }
    }
}

/**
 * Stores the capture state by name, read back by toPayloadPreview.
 */
private fun AppInspectPayloadPreview.toJson(): JSONObject = JSONObject().apply {
    put("textPreview", textPreview)
    put("sizeBytes", sizeBytes)
    put("contentType", contentType)
    put("isTruncated", isTruncated)
    put("isPlainText", isPlainText)
    put("captureState", captureState.name)
}

/**
 * A missing isPlainText reads as true, and a blank or missing captureState becomes CAPTURED.
 */
private fun JSONObject.toPayloadPreview(): AppInspectPayloadPreview {
    return AppInspectPayloadPreview(
        textPreview = optNullableString("textPreview"),
        sizeBytes = optNullableLong("sizeBytes"),
        contentType = optNullableString("contentType"),
        isTruncated = optBoolean("isTruncated"),
        isPlainText = optBoolean("isPlainText", true),
        captureState = optString("captureState")
            .takeIf { it.isNotBlank() }
            ?.let(AppInspectPayloadCaptureState::valueOf)
            ?: AppInspectPayloadCaptureState.CAPTURED
    )
}

/**
 * A null message leaves the key out, which toNetworkFailure reads back as null.
 */
private fun AppInspectNetworkFailure.toJson(): JSONObject = JSONObject().apply {
    put("type", type)
    put("message", message)
}

/**
 * A missing type reads as an empty string, since optString is used without a null check.
 */
private fun JSONObject.toNetworkFailure(): AppInspectNetworkFailure {
    return AppInspectNetworkFailure(
        type = optString("type"),
        message = optNullableString("message")
    )
}

/**
 * Returns null for a missing key or a JSON null, and also for an empty string, so an empty value
 * is read back as null.
 */
private fun JSONObject.optNullableString(name: String): String? {
    return if (isNull(name)) null else optString(name).takeIf { it.isNotEmpty() }
}

/**
 * Only a missing key or a JSON null gives null; any other value goes through optLong, which
 * returns 0 when it cannot read a number.
 */
private fun JSONObject.optNullableLong(name: String): Long? {
    return if (isNull(name)) null else optLong(name)
}

/**
 * Same rule as optNullableLong, using optInt.
 */
private fun JSONObject.optNullableInt(name: String): Int? {
    return if (isNull(name)) null else optInt(name)
}

/**
 * The kind is stored by name, and deserializeCrashEvent reads a missing or unknown name as a guess
 * from the exception type.
 */
internal fun serializeCrashEvent(event: AppInspectCrashEvent): String {
    return JSONObject().apply {
        put("crashId", event.crashId)
        put("capturedAtEpochMillis", event.capturedAtEpochMillis)
        put("exceptionType", event.exceptionType)
        put("message", event.message)
        put("stackTrace", event.stackTrace)
        put("threadName", event.threadName)
        put("isFatal", event.isFatal)
        put("kind", event.kind.name)
    }.toString()
}

/**
 * A missing isFatal reads as true, and the message goes through optNullableString, so an empty
 * message comes back as null.
 */
internal fun deserializeCrashEvent(value: String): AppInspectCrashEvent {
    val json = JSONObject(value)
    val exceptionType = json.optString("exceptionType")
    return AppInspectCrashEvent(
        crashId = json.optLong("crashId"),
        capturedAtEpochMillis = json.optLong("capturedAtEpochMillis"),
        exceptionType = exceptionType,
        message = json.optNullableString("message"),
        stackTrace = json.optString("stackTrace"),
        threadName = json.optString("threadName"),
        isFatal = json.optBoolean("isFatal", true),
        // Unknown or missing kinds fall back to a guess from the exception type
        kind = json.optNullableString("kind")?.let { name ->
            runCatching { AppInspectCrashKind.valueOf(name) }.getOrNull()
        } ?: inferCrashKind(exceptionType)
    )
}
