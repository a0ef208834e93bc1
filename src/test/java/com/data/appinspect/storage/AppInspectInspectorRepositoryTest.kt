/*
 * Checks that the in-memory and the database-backed inspector repositories follow the same rules:
 * id assignment, newest-first crashes, retention counters, observer publishing and a cap on
 * crashes. Most tests run the same steps on both repositories. The persistence tests open a second
 * repository on the same context to show that the state comes back from the database.
 */
package com.data.appinspect.storage

import android.content.Context
import com.data.appinspect.api.AppInspectCrashKind
import com.data.appinspect.api.AppInspectInspectorSnapshot
import com.data.appinspect.api.AppInspectMetadataSnapshot
import com.data.appinspect.api.AppInspectNameValue
import com.data.appinspect.api.AppInspectNetworkEvent
import com.data.appinspect.api.AppInspectNetworkEventOutcome
import com.data.appinspect.api.AppInspectNetworkFailure
import com.data.appinspect.api.AppInspectPayloadCaptureState
import com.data.appinspect.api.AppInspectPayloadPreview
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppInspectInspectorRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * The in-memory and the persistent repository, which the rules below must both keep.
     */
    private fun repositories() = listOf(
        AppInspectStorageBridge.createRepository(),
        AppInspectStorageBridge.createRepository(context),
    )

    @Test
    fun inMemoryRepositoryAssignsIdsAndListsNewestCrashFirst() {
        val repository = AppInspectStorageBridge.createRepository()
        repository.recordNetworkEvent(networkEvent("https://example.test/a"))
        repository.recordNetworkEvent(networkEvent("https://example.test/b"))
        repository.recordCrashEvent(crashEvent(capturedAtEpochMillis = 5L))
        val snapshot = repository.recordCrashEvent(crashEvent(capturedAtEpochMillis = 9L))

        // Both events came in with eventId 0 and were numbered 1 and 2 in recording order. Crash 9
        // was recorded last but is listed first.
        assertEquals(listOf(1L, 2L), snapshot.networkEvents.map { it.eventId })
        assertEquals(2, snapshot.totalCapturedEventCount)
        assertEquals(listOf(9L, 5L), snapshot.crashEvents.map { it.capturedAtEpochMillis })
        assertEquals(snapshot, repository.snapshot())
    }

    @Test
    fun persistentRepositoryReloadsEveryFieldAndContinuesItsIds() {
        // Every field is set, including non-default values such as a SKIPPED, non-plain-text
        // response body with no text. Any field that the database fails to store or restore breaks
        // the equality checks below.
        val fullEvent = AppInspectNetworkEvent(
            captureSource = "interceptor",
            method = "POST",
            url = "https://example.test/login?next=home",
            scheme = "https",
            host = "example.test",
            path = "/login",
            protocol = "h2",
            capturedAtEpochMillis = 20L,
            durationMillis = 35L,
            outcome = AppInspectNetworkEventOutcome.FAILURE,
            responseCode = 503,
            requestHeaders = listOf(AppInspectNameValue("Content-Type", "application/json")),
            queryParameters = listOf(AppInspectNameValue("next", "home")),
            responseHeaders = listOf(AppInspectNameValue("Retry-After", "5")),
            requestBody = AppInspectPayloadPreview(
                textPreview = """{"user":"a"}""",
                sizeBytes = 12L,
                contentType = "application/json",
                isTruncated = true,
            ),
            responseBody = AppInspectPayloadPreview(
                isTruncated = false,
                isPlainText = false,
                captureState = AppInspectPayloadCaptureState.SKIPPED,
            ),
            requestContentType = "application/json",
            responseContentType = "text/plain",
            requestPayloadSizeBytes = 12L,
            responsePayloadSizeBytes = 0L,
            failure = AppInspectNetworkFailure(type = "java.net.SocketTimeoutException", message = "timeout"),
            curlCommand = "curl -X POST https://example.test/login",
        )
        val repository = AppInspectStorageBridge.createRepository(context)
        repository.recordNetworkEvent(fullEvent)
        repository.recordNetworkEvent(networkEvent("https://example.test/plain"))
        val recorded = repository.recordCrashEvent(crashEvent(capturedAtEpochMillis = 5L))

        // A second repository on the same context must rebuild the whole snapshot from the
        // database, including the counters and the timestamp, because it must equal the snapshot
        // that the last write returned.
        val reloaded = AppInspectStorageBridge.createRepository(context)
        assertEquals(recorded, reloaded.snapshot())
        assertEquals(fullEvent.copy(eventId = 1L), reloaded.snapshot().networkEvents.first())
        // Ids continue from the stored state: two network events and one crash were already
        // recorded, so the next ids are 3 and 2.
        assertEquals(3L, reloaded.recordNetworkEvent(networkEvent("https://example.test/c")).networkEvents.last().eventId)
        assertEquals(2L, reloaded.recordCrashEvent(crashEvent(capturedAtEpochMillis = 6L)).crashEvents.first().crashId)
    }

    @Test
    fun retentionDropsTheOldestAndClearingResetsCountersAndIds() {
        for (repository in repositories()) {
            repeat(3) { repository.recordNetworkEvent(networkEvent("https://example.test/$it")) }
            // The three events have ids 1 to 3. A limit of 2 keeps the newest two, 2 and 3, and
            // counts id 1 as dropped.
            val trimmed = repository.updateInspectorContext(AppInspectMetadataSnapshot(), retentionLimit = 2)
            assertEquals(listOf(2L, 3L), trimmed.networkEvents.map { it.eventId })
            assertEquals(1, trimmed.droppedEventCount)

            // Limit 0 drops the remaining two events, so dropped reaches 3. The next event is
            // counted as captured and dropped at once, which brings both total and dropped to 4
            // while no event is kept.
            repository.updateInspectorContext(AppInspectMetadataSnapshot(), retentionLimit = 0)
            val dropped = repository.recordNetworkEvent(networkEvent("https://example.test/dropped"))
            assertEquals(emptyList<AppInspectNetworkEvent>(), dropped.networkEvents)
            assertEquals(4, dropped.totalCapturedEventCount)
            assertEquals(4, dropped.droppedEventCount)

            // The limit is raised before clearing so that the event recorded after the clear is
            // kept. The clear resets both counters and restarts ids at 1.
            repository.updateInspectorContext(AppInspectMetadataSnapshot(), retentionLimit = 5)
            val cleared = repository.clearNetworkEvents()
            assertEquals(0, cleared.totalCapturedEventCount)
            assertEquals(0, cleared.droppedEventCount)
            val restarted = repository.recordNetworkEvent(networkEvent("https://example.test/again"))
            assertEquals(1L, restarted.networkEvents.single().eventId)
        }
    }

    @Test
    fun observersHearEachChangeOnlyUntilUnregistered() {
        for (repository in repositories()) {
            // An event and a crash are recorded first, so the snapshot handed over at registration
            // is not empty and the crash clear below has something to remove.
            repository.recordNetworkEvent(networkEvent("https://example.test/a"))
            repository.recordCrashEvent(crashEvent(capturedAtEpochMillis = 1L))
            val received = mutableListOf<AppInspectInspectorSnapshot>()
            val registration = repository.addObserver { received += it }
            assertEquals(listOf(repository.snapshot()), received)

            val metadata = AppInspectMetadataSnapshot(listOf(AppInspectNameValue("build", "debug")))
            val changed = repository.updateInspectorContext(metadata, retentionLimit = 10)
            // The repeated context update, the identity transform and the second crash clear leave
            // the state unchanged. The expectation below shows that they publish nothing, so only
            // the three calls that change state reach the observer.
            repository.updateInspectorContext(metadata, retentionLimit = 10)
            repository.transformNetworkEvents { it }
            val crashesCleared = repository.clearCrashEvents()
            repository.clearCrashEvents()
            val transformed = repository.transformNetworkEvents { it.copy(responseCode = 200) }
            assertEquals(listOf(changed, crashesCleared, transformed), received.drop(1))

            // After unregistering, the recording still changes the state, but the list stays at
            // four snapshots: the initial one plus three changes.
            registration.unregister()
            repository.recordNetworkEvent(networkEvent("https://example.test/b"))
            assertEquals(4, received.size)
        }
    }

    @Test
    fun onlyTheNewestFiftyCrashesAreKept() {
        for (repository in repositories()) {
            // Crashes captured at times 0 to 50 are recorded. The cap of 50 evicts only the oldest
            // one, time 0, which leaves 50 first and 1 last.
            repeat(51) { repository.recordCrashEvent(crashEvent(capturedAtEpochMillis = it.toLong())) }
            val crashes = repository.snapshot().crashEvents
            assertEquals(50, crashes.size)
            assertEquals(listOf(50L, 1L), listOf(crashes.first(), crashes.last()).map { it.capturedAtEpochMillis })
        }
        // A fresh repository reads the crashes that the loop's persistent repository stored, so
        // the cap also limits the stored rows, not only the list in memory.
        val persisted = AppInspectStorageBridge.createRepository(context).snapshot().crashEvents
        assertEquals((50L downTo 1L).toList(), persisted.map { it.capturedAtEpochMillis })
    }

    @Test
    fun storedCrashWithoutAKnownKindGetsTheInferredKind() {
        // These rows are written straight into crash_events, bypassing the repository. Each holds
        // only an id and a type, and the second names a kind that AppInspectCrashKind lacks.
        val database = AppInspectStorageDatabases.helper(context).writableDatabase
        val insert = "INSERT INTO crash_events (crash_id, captured_at_epoch_millis, crash_json) VALUES (?, ?, ?)"
        database.execSQL(insert, arrayOf<Any>(1L, 1L, """{"crashId":1,"exceptionType":"java.lang.OutOfMemoryError"}"""))
        database.execSQL(insert, arrayOf<Any>(2L, 2L, """{"crashId":2,"exceptionType":"java.io.IOException","kind":"LOST"}"""))

        val crashes = AppInspectStorageBridge.createRepository(context).snapshot().crashEvents
        // Listed newest first, crash 2 comes before crash 1. A missing or unknown kind comes back
        // as the kind inferred from the type: IOException gives EXCEPTION and OutOfMemoryError
        // gives ERROR.
        assertEquals(listOf(AppInspectCrashKind.EXCEPTION, AppInspectCrashKind.ERROR), crashes.map { it.kind })
    }
}
