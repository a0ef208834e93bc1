/*
 * Keeps the inspector's captured network events, crash events and metadata in memory and hands out
 * snapshots of them. Each changing method takes the lock, updates the buffers and counters, and
 * builds a snapshot through snapshotLocked. Records push that snapshot to observers at once, while
 * the other changes carry it out of the lock in a DispatchResult and let dispatchIfNeeded send it
 * only when something changed. Network events sit in a resizable bounded buffer whose capacity is
 * the retention limit, and crash events use a fixed buffer of 50.
 */
package com.data.appinspect.storage

import com.data.appinspect.api.AppInspectConfiguration
import com.data.appinspect.api.AppInspectCrashEvent
import com.data.appinspect.api.AppInspectInspectorRepository
import com.data.appinspect.api.AppInspectInspectorSnapshot
import com.data.appinspect.api.AppInspectInspectorSnapshotObserver
import com.data.appinspect.api.AppInspectMetadataSnapshot
import com.data.appinspect.api.AppInspectNetworkEvent
import com.data.appinspect.api.AppInspectRegistration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * All mutable state is guarded by lock. Each change builds its snapshot under the lock. A record
 * notifies observers before releasing it, so records made at the same time reach them in order;
 * the other changes notify after releasing it.
 */
internal class InMemoryAppInspectInspectorRepository : AppInspectInspectorRepository {

    private val lock = Any()
    /**
     * Starts at the retention limit of a default AppInspectConfiguration; updateInspectorContext
     * later resizes it to the caller's limit.
     */
    private val networkEvents =
        BoundedRingBuffer<AppInspectNetworkEvent>(AppInspectConfiguration().retention.maxCapturedEvents)
    private val crashEvents = BoundedRingBuffer<AppInspectCrashEvent>(maxCrashEvents)
    /**
     * Last id given to an event that arrived with eventId 0, so ids start at 1; clearNetworkEvents
     * resets it so numbering restarts at 1, while the crash counter below is never reset.
     */
    private var nextEventId = 0L
    private var nextCrashId = 0L

    private var metadataSnapshot: AppInspectMetadataSnapshot = AppInspectMetadataSnapshot()
    /**
     * Counts every recorded network event, including ones later evicted; droppedEventCount adds
     * one for each eviction on add plus whatever count updateCapacity returns.
     */
    private var totalCapturedEventCount: Int = 0
    private var droppedEventCount: Int = 0
    private var lastUpdatedAtEpochMillis: Long = 0

    override fun snapshot(): AppInspectInspectorSnapshot {
        synchronized(lock) {
            return snapshotLocked()
        }
    }

    override fun updateInspectorContext(
        metadataSnapshot: AppInspectMetadataSnapshot,
        retentionLimit: Int,
    ): AppInspectInspectorSnapshot {
        // The previous snapshot is taken before any change, and lastUpdatedAtEpochMillis is the
        // same in both snapshots, so they differ only when the metadata or the retained events
        // actually changed; only then is the timestamp bumped and observers notified after the
        // lock is released.
        val dispatchResult = synchronized(lock) {
            val previousSnapshot = snapshotLocked()
            this.metadataSnapshot = metadataSnapshot
            droppedEventCount += networkEvents.updateCapacity(retentionLimit)
            val nextSnapshot = snapshotLocked()
            if (nextSnapshot != previousSnapshot) {
                lastUpdatedAtEpochMillis = System.currentTimeMillis()
                DispatchResult(snapshot = snapshotLocked(), shouldDispatch = true)
            } else {
                DispatchResult(snapshot = nextSnapshot, shouldDispatch = false)
            }
        }
        dispatchIfNeeded(dispatchResult)
        return dispatchResult.snapshot
    }

    override fun recordNetworkEvent(event: AppInspectNetworkEvent): AppInspectInspectorSnapshot {
        synchronized(lock) {
            // An eventId of 0 means none was assigned: the first such event gets 1 and the next
            // gets 2, while any nonzero id is kept as given, even if it repeats one already
            // stored.
            val normalizedEvent = event.copy(
                eventId = if (event.eventId != 0L) event.eventId else nextEventIdLocked(),
            )
            totalCapturedEventCount += 1
            // add() reports whether an older event had to be evicted
            if (networkEvents.add(normalizedEvent)) {
                droppedEventCount += 1
            }
            lastUpdatedAtEpochMillis = System.currentTimeMillis()
            val snapshot = snapshotLocked()
            observers.forEach { it.onSnapshotChanged(snapshot) }
            return snapshot
        }
    }

    override fun transformNetworkEvents(
        transform: (AppInspectNetworkEvent) -> AppInspectNetworkEvent,
    ): AppInspectInspectorSnapshot {
        val dispatchResult = synchronized(lock) {
            // The transform runs on every stored event under the lock, and the results are
            // compared with the originals by list equality; if every event comes back equal, the
            // buffer is left alone and no observer is told.
            val previousEvents = networkEvents.toList()
            val transformedEvents = previousEvents.map(transform)
            if (transformedEvents == previousEvents) {
                DispatchResult(snapshot = snapshotLocked(), shouldDispatch = false)
            } else {
                networkEvents.replaceAll(transformedEvents)
                lastUpdatedAtEpochMillis = System.currentTimeMillis()
                DispatchResult(snapshot = snapshotLocked(), shouldDispatch = true)
            }
        }
        dispatchIfNeeded(dispatchResult)
        return dispatchResult.snapshot
    }

    override fun recordCrashEvent(event: AppInspectCrashEvent): AppInspectInspectorSnapshot {
        synchronized(lock) {
            // Same id rule as for network events, but with its own counter; events evicted from
            // the 50-entry crash buffer are not added to droppedEventCount.
            val normalizedEvent = event.copy(
                crashId = if (event.crashId != 0L) event.crashId else nextCrashIdLocked(),
            )
            crashEvents.add(normalizedEvent)
            lastUpdatedAtEpochMillis = System.currentTimeMillis()
            val snapshot = snapshotLocked()
            observers.forEach { it.onSnapshotChanged(snapshot) }
            return snapshot
        }
    }

    override fun clearCrashEvents(): AppInspectInspectorSnapshot {
        val dispatchResult = synchronized(lock) {
            if (crashEvents.isEmpty()) {
                DispatchResult(snapshot = snapshotLocked(), shouldDispatch = false)
            } else {
                crashEvents.clear()
                lastUpdatedAtEpochMillis = System.currentTimeMillis()
                DispatchResult(snapshot = snapshotLocked(), shouldDispatch = true)
            }
        }
        dispatchIfNeeded(dispatchResult)
        return dispatchResult.snapshot
    }

    override fun clearNetworkEvents(): AppInspectInspectorSnapshot {
        val dispatchResult = synchronized(lock) {
            // Counters alone count as captured data, so a call with an empty buffer but a nonzero
            // total or dropped count still resets them and notifies observers.
            val hadCapturedData =
                !networkEvents.isEmpty() || totalCapturedEventCount != 0 || droppedEventCount != 0
            if (!hadCapturedData) {
                DispatchResult(snapshot = snapshotLocked(), shouldDispatch = false)
            } else {
                networkEvents.clear()
                nextEventId = 0L
                totalCapturedEventCount = 0
                droppedEventCount = 0
                lastUpdatedAtEpochMillis = System.currentTimeMillis()
                DispatchResult(snapshot = snapshotLocked(), shouldDispatch = true)
            }
        }
        dispatchIfNeeded(dispatchResult)
        return dispatchResult.snapshot
    }

    override fun addObserver(observer: AppInspectInspectorSnapshotObserver): AppInspectRegistration {
        // The observer is added before the initial snapshot is sent, so a change dispatched in
        // between may reach it first; CopyOnWriteArrayList lets observers be added or removed
        // while another thread iterates the list.
        observers += observer
        observer.onSnapshotChanged(snapshot())
        return AppInspectRegistration {
            observers -= observer
        }
    }

    private fun nextEventIdLocked(): Long {
        nextEventId += 1L
        return nextEventId
    }

    private fun nextCrashIdLocked(): Long {
        nextCrashId += 1L
        return nextCrashId
    }

    /**
     * Network events keep buffer order, while crash events are sorted newest first by capture
     * time; retentionLimit reports the network buffer's current capacity.
     */
    private fun snapshotLocked(): AppInspectInspectorSnapshot {
        return AppInspectInspectorSnapshot(
            metadataSnapshot = metadataSnapshot,
            networkEvents = networkEvents.toList(),
            crashEvents = crashEvents.toList().sortedByDescending { it.capturedAtEpochMillis },
            retentionLimit = networkEvents.capacity,
            totalCapturedEventCount = totalCapturedEventCount,
            droppedEventCount = droppedEventCount,
            lastUpdatedAtEpochMillis = lastUpdatedAtEpochMillis,
        )
    }

    private val observers = CopyOnWriteArrayList<AppInspectInspectorSnapshotObserver>()

    /**
     * Runs after the synchronized block has ended, so these observers are called without the lock
     * held.
     */
    private fun dispatchIfNeeded(dispatchResult: DispatchResult) {
        if (!dispatchResult.shouldDispatch) {
            return
        }
        observers.forEach { observer ->
            observer.onSnapshotChanged(dispatchResult.snapshot)
        }
    }

    /**
     * Carries the snapshot built under the lock, and whether it should be sent, out of the
     * synchronized block to dispatchIfNeeded.
     */
    private data class DispatchResult(
        val snapshot: AppInspectInspectorSnapshot,
        val shouldDispatch: Boolean,
    )

    private companion object {
        const val maxCrashEvents = 50
    }
}
