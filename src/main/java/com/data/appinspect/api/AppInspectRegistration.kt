package com.data.appinspect.api

/**
 * Returned by addObserver. unregister stops further snapshots from reaching that observer.
 */
fun interface AppInspectRegistration {
    fun unregister()
}
