package com.braretix.coachsante.notify

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.DayMetricsEntity
import com.braretix.coachsante.data.prefs.NotifKind
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.SleepSummary
import com.braretix.coachsante.scoring.WorkoutCategory
import com.braretix.coachsante.scoring.WorkoutSummary
import com.braretix.coachsante.stubs.keystore.FakeAndroidKeyStoreProvider
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** N1 and N2: key notifications and nudges posted from seeded days, through the shadow NotificationManager. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NotifiersTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val zone = ZoneId.systemDefault()
    private val today = LocalDate.now(zone)
    private val min = 60_000L
    private lateinit var c: AppContainer
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun setUp() {
        FakeAndroidKeyStoreProvider.install()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        c = AppContainer(app)
    }

    @After fun close() { c.db.close() }

    /** The late-coffee nudge only: the app's own background start may post others meanwhile. */
    private fun coffee() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(NudgeNotifier.ID_COFFEE)

    private fun at(hour: Int) = today.atTime(hour, 0).atZone(zone).toInstant().toEpochMilli()

    private suspend fun seed(day: DayMetrics) {
        c.db.days().upsert(listOf(DayMetricsEntity(day.date, Json.encodeToString(DayMetrics.serializer(), day), 0L)))
        c.health.loadCache()
    }

    private fun workout(end: Long) = WorkoutSummary("w1", "test", "Course", WorkoutCategory.CARDIO, end - 45 * min, end, 45,
        null, null, 150.0, 170.0, 80.0, List(6) { 0.0 }, null, end)

    @Test fun workoutIsAnnouncedOnceAndNotWhenItsKindIsOff() = runBlocking {
        val now = at(15)
        seed(DayMetrics(date = today.toString(), workouts = listOf(workout(now - 30 * min))))
        KeyNotifier.check(app, c, appOpened = false, now = now)
        assertEquals(1, shown.size)
        KeyNotifier.check(app, c, appOpened = false, now = now + 5 * min)
        assertEquals(1, shown.size)

        c.settings.setNotification(NotifKind.WORKOUT, false)
        seed(DayMetrics(date = today.toString(), workouts = listOf(workout(now - 30 * min).copy(id = "w2"))))
        app.getSystemService(NotificationManager::class.java).cancelAll()
        KeyNotifier.check(app, c, appOpened = false, now = now)
        assertEquals(0, shown.size)
    }

    @Test fun shortNightGivesTheLateCoffeeNudgeUnlessCaffeineIsAlwaysNo() = runBlocking {
        val wake = at(6)
        val sleep = SleepSummary(wake - 300 * min, wake, wake - 300 * min, wake, 300, 300, 0, null, null, null, 0, false)
        seed(DayMetrics(date = today.toString(), sleep = sleep))
        c.space.journal.setAlwaysNo("caffeine_late", true)
        NudgeNotifier.check(app, c, now = at(14))
        assertEquals(null, coffee())

        c.space.journal.setAlwaysNo("caffeine_late", false)
        NudgeNotifier.check(app, c, now = at(14))
        assertNotNull(coffee())
    }
}
