/*
 * Caches one database helper per application context under a lock, so every caller in the same app
 * shares a single helper.
 */
package com.data.appinspect.storage

import android.content.Context

internal object AppInspectStorageDatabases {
    private val lock = Any()
    private val helpers = HashMap<Context, AppInspectStorageDatabaseHelper>()

    fun helper(context: Context): AppInspectStorageDatabaseHelper {
        val applicationContext = context.applicationContext
        return synchronized(lock) {
            helpers.getOrPut(applicationContext) {
                AppInspectStorageDatabaseHelper(applicationContext)
            }
        }
    }
}
