/*
 * Seeds today's stored metrics with one cardio workout that ended half an hour ago and reloads the
 * health cache. It then asks the scheduler for its notification recheck and polls WorkManager
 * until that unique work is finished. Finally it checks that the work succeeded, that the workout
 * notification was posted, and that exactly one "points-slot" work is left enqueued.
 */
package com.braretix.coachsante.work

import android.Manifest
import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.data.db.DayMetricsEntity
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.WorkoutCategory
import com.braretix.coachsante.scoring.WorkoutSummary
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The background pass: Scheduler's recheck job runs PointsWorker through WorkManager on seeded data. */
@RunWith(RobolectricTestRunner::class)
class PointsWorkerTest {
    @Test fun recheckRunsTheWorkerWhichPostsTheWorkoutNotificationAndPlansTheNextSlot() = runBlocking {
        val app = RuntimeEnvironment.getApplication() as CoachSanteApp
        // The permission is granted before anything runs, because the test later expects the
        // worker to have posted a notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val c = app.container
        val now = System.currentTimeMillis()
        // The workout ends 30 minutes before now and, at 45 minutes long, starts 75 minutes before
        // now.
        val end = now - 30 * 60_000L
        val w = WorkoutSummary("w1", "test", "Course", WorkoutCategory.CARDIO, end - 45 * 60_000L, end, 45,
            null, null, 150.0, 170.0, 80.0, List(6) { 0.0 }, null, end)
        val day = DayMetrics(date = LocalDate.now().toString(), workouts = listOf(w))
        c.db.days().upsert(listOf(DayMetricsEntity(day.date, Json.encodeToString(DayMetrics.serializer(), day), 0L)))
        // The cache is reloaded only after the upsert, so that it reads the row just written.
        c.health.loadCache()

        Scheduler.recheckNotifications(app)
        val wm = WorkManager.getInstance(app)
        var state: WorkInfo.State? = null
        // There are up to 200 rounds of about 50 ms each, so some 10 s in all. Each round idles
        // the main looper and rereads the state, and once the state is finished the remaining
        // rounds do nothing.
        repeat(200) {
            if (state?.isFinished != true) {
                shadowOf(android.os.Looper.getMainLooper()).idle()
                Thread.sleep(50)
                state = wm.getWorkInfosForUniqueWork("notify-recheck").get().firstOrNull()?.state
            }
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertNotNull(nm.getNotification(com.braretix.coachsante.notify.KeyNotifier.ID_WORKOUT))
        // single() also fails the test if the slot work is missing or has more than one entry.
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork("points-slot").get().single().state)
    }
}
