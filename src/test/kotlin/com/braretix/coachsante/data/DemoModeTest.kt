/*
 * Exercises AppContainer's demo switch and DemoData's generator under Robolectric, with one
 * FakeHealthConnectClient installed through the shadowed client companion. Every
 * HealthConnectManager the container builds therefore reads the records the test inserted. The
 * first test reads a real step count and switches to demo, where it checks the generated days and
 * the seeded points. It then switches back and expects the real cached day and an empty points
 * table. The second test follows the app's routines observer across the switch, and the third
 * checks that generating at any moment yields nothing after that moment.
 */
package com.braretix.coachsante.data

import android.app.Application
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.FakeHealthConnectClient
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.data.demo.DemoData
import com.braretix.coachsante.strength.ProgramSchedule
import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.stubs.keystore.FakeAndroidKeyStoreProvider
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** P11: demo mode on and off through AppContainer; the demo lives in its own database and scores from it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowHealthConnectClientCompanion::class])
class DemoModeTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val zone = ZoneId.systemDefault()
    private val fake = FakeHealthConnectClient(packageName = "com.sec.android.app.shealth")

    @Before fun setUp() {
        FakeAndroidKeyStoreProvider.install()
        // The shadow is reset before the fake is assigned, so a client or SDK status left by an
        // earlier test cannot leak into this one.
        ShadowHealthConnectClientCompanion.reset()
        ShadowHealthConnectClientCompanion.client = fake
    }

    @After fun tearDown() = ShadowHealthConnectClientCompanion.reset()

    @Test fun demoModeSwitchesToItsOwnDataAndBack() = runBlocking {
        // Yesterday is used so the 10:00–11:00 record lies wholly in the past, whatever the time
        // of the run.
        val day = LocalDate.now(zone).minusDays(1)
        val start = day.atTime(10, 0).atZone(zone).toInstant()
        // The one-hour record carries 4321 steps, the marker the final assertions look for once
        // demo mode is switched off again.
        fake.insertRecords(listOf(StepsRecord(start, zone.rules.getOffset(start), start.plusSeconds(3600), zone.rules.getOffset(start),
            4321L, Metadata.autoRecorded(Device(type = Device.TYPE_WATCH)))))
        val c = AppContainer(app)
        assertFalse(c.demo)
        // refresh(true) reads Health Connect, so the day's step total must equal the single
        // inserted record.
        c.health.refresh(true)
        assertEquals(4321L, c.health.state.value.day(day)?.steps)

        c.setDemoMode(true)
        // Both the container flag and the persisted setting must report demo mode after the
        // switch.
        assertTrue(c.demo && c.settings.current().demoMode)
        c.health.refresh(true)
        val demo = c.health.state.value
        assertTrue(demo.demo)
        // More than 60 days shows the state comes from the generator, since the fake holds steps
        // for a single day only.
        assertTrue(demo.days.size > 60)
        assertTrue(demo.score(day)?.recovery != null)
        // Every workout on every demo day must carry DemoData.ORIGIN, so no real workout appears
        // in the demo view.
        assertTrue(demo.days.all { d -> d.workouts.all { it.origin == DemoData.ORIGIN } })
        // The demo space seeds its own points, in its own database.
        withTimeout(10_000) { while (c.db.points().count() < 3) delay(20) }

        c.setDemoMode(false)
        assertFalse(c.demo)
        // loadCache, not refresh: the real day must come back from the real database's cache, and
        // the points count of 0 shows c.db points at the real database again.
        c.health.loadCache()
        assertEquals(4321L, c.health.state.value.day(day)?.steps)
        assertEquals(0, c.db.points().count())
    }

    /**
     * This test overrides the class-level Application with CoachSanteApp, so the app's own
     * container and its routines observer exist.
     */
    @Config(application = CoachSanteApp::class)
    @Test fun theAppsRoutinesObserverFollowsTheSpaceAfterADemoSwitch() = runBlocking {
        val c = (RuntimeEnvironment.getApplication() as CoachSanteApp).container
        c.space.strength.saveRoutine(Routine(id = "real", name = "Réel"))
        // ProgramSchedule.routines is updated asynchronously by the observer, so the test waits up
        // to 10 seconds for the saved routine to show up.
        withTimeout(10_000) { while (ProgramSchedule.routines.none { it.id == "real" }) delay(20) }

        c.setDemoMode(true)
        c.space.strength.saveRoutine(Routine(id = "demo-added", name = "Ajoutée en démo"))
        withTimeout(10_000) { while (ProgramSchedule.routines.none { it.id == "demo-added" }) delay(20) }
        // Once the demo routine is visible, the real one must be gone, proving the observer now
        // reads the demo space instead of merging both.
        assertTrue(ProgramSchedule.routines.none { it.id == "real" })
    }

    @Test fun demoDayIsTheSameAtEveryHourAndNeverAhead() {
        val from = LocalDate.of(2026, 3, 7)
        val to = from.plusDays(1)
        // full is generated with now two days after to, so it holds every sample of the range;
        // each partial run below must match its prefix.
        val full = DemoData.generate(from, to, zone, to.plusDays(2).atStartOfDay(zone).toInstant().toEpochMilli())
        // Walks 48 hours from the start of from in 10-minute steps; for example, minute 610 gives
        // now at 10:10 on from, and the last steps fall late on to.
        for (minute in 0 until 48 * 60 step 10) {
            val now = from.atStartOfDay(zone).toInstant().toEpochMilli() + minute * 60_000L
            val part = DemoData.generate(from, to, zone, now)
            val points = listOf(part.restingHr, part.hrv, part.spo2, part.respiratory, part.vo2max, part.weight, part.bodyFat, part.leanMass)
            // Point samples must lie strictly before now, while interval records (floors, steps,
            // active energy) may end exactly at now.
            assertTrue(points.flatten().all { it.time < now })
            assertTrue((part.floors + part.steps + part.activeKcal).all { it.end <= now })
            // HRV and SpO2 are only required to be subsets of the full run, while the series
            // compared below must equal its filtered prefix exactly.
            assertTrue(full.hrv.containsAll(part.hrv) && full.spo2.containsAll(part.spo2))
            assertEquals(full.hr.filter { it.time < now }, part.hr)
            assertEquals(full.restingHr.filter { it.time < now }, part.restingHr)
            assertEquals(full.weight.filter { it.time < now }, part.weight)
            assertEquals(full.vo2max.filter { it.time < now }, part.vo2max)
            assertEquals(full.floors.filter { it.end <= now }, part.floors)
            assertEquals(full.steps.filter { it.end <= now }, part.steps)
        }
    }
}
