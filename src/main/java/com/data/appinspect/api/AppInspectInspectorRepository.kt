package com.data.appinspect.api

/**
 * Holds the inspector's retained network and crash history. Every change returns the snapshot as
 * it stands afterwards and hands it to the registered observers.
 */
interface AppInspectInspectorRepository {
    fun snapshot(): AppInspectInspectorSnapshot

    /**
     * Stores the metadata and resizes the network history to retentionLimit, dropping the oldest
     * events that no longer fit.
     */
    fun updateInspectorContext(
        metadataSnapshot: AppInspectMetadataSnapshot,
        retentionLimit: Int,
    ): AppInspectInspectorSnapshot

    /**
     * An eventId of 0 asks the repository to assign the next id.
     */
    fun recordNetworkEvent(event: AppInspectNetworkEvent): AppInspectInspectorSnapshot

    /**
     * Replaces every retained network event with what transform returns for it.
     */
    fun transformNetworkEvents(
        transform: (AppInspectNetworkEvent) -> AppInspectNetworkEvent,
    ): AppInspectInspectorSnapshot

    /**
     * A crashId of 0 asks the repository to assign the next id.
     */
    fun recordCrashEvent(event: AppInspectCrashEvent): AppInspectInspectorSnapshot

    fun clearCrashEvents(): AppInspectInspectorSnapshot

    /**
     * Removes the network events and resets their counters and ids.
     */
    fun clearNetworkEvents(): AppInspectInspectorSnapshot

    /**
     * Hands the observer the current snapshot at once, then each changed one until the returned
     * registration is unregistered.
     */
    fun addObserver(observer: AppInspectInspectorSnapshotObserver): AppInspectRegistration
}
