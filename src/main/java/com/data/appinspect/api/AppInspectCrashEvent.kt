package com.data.appinspect.api

/**
 * One uncaught throwable. A crashId of 0 means no id has been assigned yet.
 */
data class AppInspectCrashEvent(
    val crashId: Long,
    val capturedAtEpochMillis: Long,
    val exceptionType: String,
    val message: String? = null,
    val stackTrace: String,
    val threadName: String,
    val isFatal: Boolean = true,
    val kind: AppInspectCrashKind,
)

enum class AppInspectCrashKind {
    EXCEPTION,
    ERROR,
}

/**
 * Returns ERROR when the type's simple name ends in "Error", as java.lang.OutOfMemoryError does,
 * and EXCEPTION otherwise.
 */
fun inferCrashKind(exceptionType: String): AppInspectCrashKind {
    return if (exceptionType.endsWith("Error")) {
        AppInspectCrashKind.ERROR
    } else {
        AppInspectCrashKind.EXCEPTION
    }
}
