package com.data.appinspect.api

/**
 * Receives each snapshot that a repository publishes.
 */
fun interface AppInspectInspectorSnapshotObserver {
    fun onSnapshotChanged(snapshot: AppInspectInspectorSnapshot)
}
