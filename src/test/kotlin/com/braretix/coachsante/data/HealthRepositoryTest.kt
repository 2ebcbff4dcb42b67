/*
 * Drives HealthRepository from records in a fake Health Connect client to scored days. seedWeeks
 * writes four records for each day: a night's sleep session, a resting heart rate, a night of
 * heart rate and an hour of steps. The tests refresh the repository, then read state.value for day
 * values and scores. They also cover the cache seen by a second repository, status and manual
 * corrections applied by rescore, clearCache, per-type source priority, an unavailable SDK and
 * demo mode. Each test opens a fresh non-demo database and points the shadow at the same fake.
 */
package com.braretix.coachsante.data

import android.app.Application
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.FakeHealthConnectClient
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.healthconnect.HealthConnectManager
import com.braretix.coachsante.data.prefs.SettingsStore
import com.braretix.coachsante.scoring.SourceKind
import com.braretix.coachsante.scoring.SourcePriority
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Health Connect records → HealthRepository → scored days, as the app reads them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowHealthConnectClientCompanion::class])
class HealthRepositoryTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val zone = ZoneId.systemDefault()
    private val fake = FakeHealthConnectClient(packageName = "com.sec.android.app.shealth")
    private lateinit var db: AppDatabase

    @Before fun setUp() {
        ShadowHealthConnectClientCompanion.reset()
        ShadowHealthConnectClientCompanion.client = fake
        db = AppDatabase.open(app, demo = false)
    }

    @After fun tearDown() {
        db.close()
        ShadowHealthConnectClientCompanion.reset()
    }

    /**
     * Every repository shares the test's database and a SettingsStore on the app, so a second
     * repository sees what the first one cached.
     */
    private fun repo(demo: Boolean = false) = HealthRepository(HealthConnectManager(app), db, SettingsStore(app), demo = demo)

    /**
     * Wall-clock time on date d in the system zone; off gives the zone offset at an instant, which
     * each Health Connect record takes with its times.
     */
    private fun at(d: LocalDate, h: Int, m: Int = 0): Instant = d.atTime(h, m).atZone(zone).toInstant()
    private fun off(i: Instant): ZoneOffset = zone.rules.getOffset(i)
    private fun meta() = Metadata.autoRecorded(Device(type = Device.TYPE_WATCH))

    /** Two weeks of nights (23:00 → 07:00), resting HR, heart rate and steps, written by one watch app. */
    private suspend fun seedWeeks(today: LocalDate, days: Int = 14) {
        // back runs from 1 to days, and back 1 is today itself; each sleep runs from 23:00 the
        // evening before to 07:00, 480 minutes, with 3 hours deep then 5 hours light.
        val records = (1..days).flatMap { back ->
            val d = today.minusDays(back.toLong() - 1)
            val bed = at(d.minusDays(1), 23); val wake = at(d, 7)
            listOf(
                SleepSessionRecord(bed, off(bed), wake, off(wake), meta(),
                    stages = listOf(
                        SleepSessionRecord.Stage(bed, bed.plusSeconds(3 * 3600), SleepSessionRecord.STAGE_TYPE_DEEP),
                        SleepSessionRecord.Stage(bed.plusSeconds(3 * 3600), wake, SleepSessionRecord.STAGE_TYPE_LIGHT),
                    )),
                RestingHeartRateRecord(at(d, 7), off(at(d, 7)), 52L + back % 3, meta()),
                HeartRateRecord(bed, off(bed), wake, off(wake),
                    (0 until 48).map { HeartRateRecord.Sample(bed.plusSeconds(it * 600L), 50L + it % 7) },
                    meta()),
                StepsRecord(at(d, 10), off(at(d, 10)), at(d, 11), off(at(d, 11)), 6000L, meta()),
            )
        }
        fake.insertRecords(records)
    }

    @Test fun todaysScoresComeFromTheHealthConnectRecords() = runBlocking {
        val today = LocalDate.now(zone).minusDays(1) // every record of that day lies in the past
        seedWeeks(today)
        val health = repo()
        // A full refresh reads every seeded day from the fake, then scores and caches them.
        health.refresh(full = true)
        val s = health.state.value
        assertEquals(null, s.error)
        assertTrue(s.hcAvailable)
        assertFalse(s.noPermission)
        val day = s.day(today)
        assertNotNull(day)
        // 480 minutes is the 23:00–07:00 session seeded for that day.
        assertEquals(480, day!!.sleep!!.inBedMin)
        assertEquals(6000L, day.steps)
        assertNotNull(s.score(today)?.sleep)
        // The days are cached: a new repository shows them before any Health Connect read.
        val again = repo()
        // loadCache reads only the database, so matching dates show the first refresh stored its
        // days.
        again.loadCache()
        assertEquals(s.days.map { it.date }, again.state.value.days.map { it.date })
    }

    @Test fun statusAndManualCorrectionRescoreWithoutReading() = runBlocking {
        val today = LocalDate.now(zone).minusDays(1) // every record of that day lies in the past
        seedWeeks(today)
        val health = repo()
        health.refresh(full = true)
        // H4: sick from now until the day after tomorrow, noon.
        val until = at(today.plusDays(3), 12).toEpochMilli()
        health.status.set(StatusKind.SICK, until = until)
        // H7: resting heart rate typed by hand for today.
        HealthCorrections.add(db, HealthCorrections.Correction(today.toString(), "fc_repos", 71.0, null, System.currentTimeMillis()))
        health.rescore()
        val s = health.state.value
        assertEquals(71.0, s.day(today)?.restingHr)
        // statusNow must return the status just set, with its end unchanged.
        assertEquals(StatusKind.SICK, s.statusNow()?.kind)
        assertEquals(until, s.statusNow()?.end)
    }

    @Test fun clearedCacheStaysEmptyWhenASettingRescores() = runBlocking {
        seedWeeks(LocalDate.now(zone).minusDays(1))
        val health = repo()
        health.refresh(full = true)
        assertTrue(health.state.value.days.isNotEmpty())
        // After clearCache, rescore must leave the days empty rather than rebuild them from
        // anything kept earlier.
        health.clearCache()
        health.rescore()
        assertTrue(health.state.value.days.isEmpty())
    }

    @Test fun sourcePriorityPicksTheWatchOverThePhone() = runBlocking {
        val today = LocalDate.now(zone).minusDays(1) // every record of that day lies in the past
        // Two days are enough here; only today's resting heart rate is compared.
        seedWeeks(today, days = 2)
        // Another app also gave a resting heart rate that day.
        fake.setPackageName("com.google.android.apps.fitness")
        fake.insertRecords(listOf(RestingHeartRateRecord(at(today, 8), off(at(today, 8)), 70L, meta())))
        val health = repo()
        // No refresh is called, so setSourcePriority itself fills the state; with SAMSUNG_HEALTH
        // listed first, 53 is chosen.
        health.setSourcePriority(SourcePriority(mapOf("RESTING_HEART_RATE" to listOf(SourceKind.SAMSUNG_HEALTH, SourceKind.GOOGLE_FIT))))
        assertEquals(53.0, health.state.value.day(today)?.restingHr)
        health.setSourcePriority(SourcePriority(mapOf("RESTING_HEART_RATE" to listOf(SourceKind.GOOGLE_FIT, SourceKind.SAMSUNG_HEALTH))))
        assertEquals(70.0, health.state.value.day(today)?.restingHr)
        // The order just set is read back unchanged through sourcePriority().
        assertEquals(listOf(SourceKind.GOOGLE_FIT, SourceKind.SAMSUNG_HEALTH), health.sourcePriority().byType["RESTING_HEART_RATE"])
    }

    @Test fun withoutHealthConnectTheCacheStays() = runBlocking {
        // With SDK_UNAVAILABLE the repository must report Health Connect absent, keep its empty
        // cache and still clear the loading flag.
        ShadowHealthConnectClientCompanion.sdkStatus = androidx.health.connect.client.HealthConnectClient.SDK_UNAVAILABLE
        val health = repo()
        health.refresh(full = true)
        val s = health.state.value
        assertFalse(s.hcAvailable)
        assertTrue(s.days.isEmpty())
        assertFalse(s.loading)
    }

    @Test fun demoScoresComeFromTheGeneratedWeek() = runBlocking {
        // Demo mode needs no seeded records: the days come from the generator alone.
        val health = repo(demo = true)
        health.refresh(full = true)
        val s = health.state.value
        val today = LocalDate.now(zone)
        assertTrue(s.days.size > 60)
        assertNotNull(s.score(today.minusDays(1))?.recovery)
        assertTrue(s.days.flatMap { it.workouts }.isNotEmpty())
    }
}
