/*
 * Drives LatencyProbe and the diagnostic loader against a fake client whose clock the test moves,
 * so each record's lastModifiedTime is a moment the test chooses. campaign starts a fresh probe
 * and inserts three heart-rate records, each stamped a given number of minutes after its end. It
 * then polls once, marks the probe stopped and loads the report, whose ingest delays, night sample
 * density and alarm recommendation the tests check. The last test shows the missing-data card
 * until three nights of watch data arrive.
 */
package com.braretix.coachsante.diagnostics

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.FakeHealthConnectClient
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.ui.screens.MissingData
import com.braretix.coachsante.ui.screens.WatchCheck
import com.braretix.coachsante.ui.screens.loadLatencyDiagnostics
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** D1: the watch/Health Connect latency campaign and its report; D3: the home's missing-data card. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHealthConnectClientCompanion::class])
class DiagnosticsTest {
    /**
     * The real app's container, so the probe, the latency store and the repository are the app's
     * own.
     */
    private val c = (RuntimeEnvironment.getApplication() as CoachSanteApp).container
    private val zone = ZoneId.systemDefault()
    /**
     * Starts at EPOCH; campaign and the card test move it before inserting.
     */
    private var hcNow = Instant.EPOCH   // Health Connect stamps lastModifiedTime with this clock
    private val fake = FakeHealthConnectClient("com.sec.android.app.shealth", object : Clock() {
        override fun getZone(): ZoneId = zone
        override fun withZone(z: ZoneId?): Clock = this
        override fun instant(): Instant = hcNow
    })
    private val meta = Metadata.autoRecorded(Device(manufacturer = "Samsung", model = "Galaxy Watch", type = Device.TYPE_WATCH))
    private fun at(d: LocalDate, h: Int) = d.atTime(h, 0).atZone(zone).toInstant()
    /**
     * n samples spaced every seconds apart; the record ends at the last sample, (n - 1) * every
     * after start.
     */
    private fun hr(start: Instant, n: Int, every: Long = 60L) = HeartRateRecord(start, zone.rules.getOffset(start),
        start.plusSeconds((n - 1) * every), zone.rules.getOffset(start), (0 until n).map { HeartRateRecord.Sample(start.plusSeconds(it * every), 55) }, meta)

    @Before fun setUp() { ShadowHealthConnectClientCompanion.reset(); ShadowHealthConnectClientCompanion.client = fake }
    @After fun tearDown() = ShadowHealthConnectClientCompanion.reset()

    /** What the diagnostic screen loads: null when no campaign was ever started. */
    private suspend fun report(): LatencyReport? {
        val report = mutableStateOf<LatencyReport?>(null)
        // Only report is read back after the loader runs.
        loadLatencyDiagnostics(c, mutableStateOf(null), mutableIntStateOf(0), report)
        return report.value
    }

    /** One campaign: three night heart-rate records (one sample a minute from 01:00), each written late by [delaysMin]. */
    private fun campaign(vararg delaysMin: Long): LatencyReport = runBlocking {
        val probe = LatencyProbe(c.healthConnect, c.latencyStore).apply { startFresh(holdsWakeLock = false) }
        val night = at(LocalDate.now(zone).minusDays(1), 1)
        delaysMin.forEachIndexed { i, delay ->
            val rec = hr(night.plusSeconds(i * 15 * 60L), 15)
            // lastModifiedTime becomes end plus delay, so the measured ingest delay equals delay
            // minutes; 1, 3 and 8 give a median of 3 and a maximum of 8.
            hcNow = rec.endTime.plusSeconds(delay * 60)
            fake.insertRecords(listOf(rec))
        }
        // One poll after every insert collects all three records.
        probe.poll()
        probe.markStopped()
        report()!!
    }

    @Test fun freshDenseHeartRateAllowsTheWatchSignal() {
        val r = campaign(1, 3, 8)
        val heart = r.byType.single { it.type == "HEART_RATE" }
        assertEquals(listOf(3L, 3 * 60_000L, 8 * 60_000L), listOf(heart.records.toLong(), heart.medianIngestMs, heart.maxIngestMs))
        assertEquals(listOf(45L, 60L), listOf(r.nightHeartRate.samples.toLong(), r.nightHeartRate.medianGapSec))
        // The reason is passed as the message, so a wrong recommendation shows why it was chosen.
        assertEquals(r.recommendationReason, AlarmSignalMode.PHONE_PLUS_WATCH_HR, r.recommendation)
    }

    @Test fun lateHeartRateKeepsTheAlarmOnThePhone() {
        val r = campaign(10, 20, 30)
        // Delays of 10, 20 and 30 minutes give a median of 20, the figure the reason text must
        // quote.
        assertEquals(20 * 60_000L, r.byType.single { it.type == "HEART_RATE" }.medianIngestMs)
        assertEquals(AlarmSignalMode.PHONE_ONLY, r.recommendation)
        assertTrue(r.recommendationReason, r.recommendationReason.contains("délai médian de 20 min"))
    }

    @Test fun withoutSamplesTheReportAsksForAFullNight() = runBlocking {
        assertNull(report())
        val probe = LatencyProbe(c.healthConnect, c.latencyStore).apply { startFresh(holdsWakeLock = false) }
        // With nothing inserted, poll returns 0; the report still exists, but with no types, heart
        // rate listed as never received and the recommendation UNKNOWN.
        assertEquals(0, probe.poll())
        val r = report()!!
        assertTrue(r.byType.isEmpty())
        assertTrue(r.neverReceived.toString(), "HEART_RATE" in r.neverReceived)
        assertEquals(AlarmSignalMode.UNKNOWN, r.recommendation)
    }

    @Test fun missingDataCardShowsForANewDeviceOnlyUntilTheWatchSends() = runBlocking {
        // Loads WatchCheck state from the key-value store, so confirmed holds its stored value
        // before the card is judged.
        WatchCheck.load(c.db.kv())
        val health = c.health.apply { refresh(full = true) }
        fun cardShown() = health.state.value.let { s ->
            !s.loading && WatchCheck.showCard(MissingData.of(s, LogicalDay.today()), WatchCheck.confirmed.value)
        }
        assertTrue(cardShown())
        // Moves the fake's clock to now, so the new records look freshly written.
        hcNow = Instant.now()
        val today = LocalDate.now(zone)
        // Nights one to three days back, each 23:00 to 07:00 with 48 heart samples 600 s apart,
        // plus a sleep session and an hour of steps.
        fake.insertRecords((1..3L).flatMap { back ->
            val d = today.minusDays(back); val bed = at(d.minusDays(1), 23); val wake = at(d, 7)
            listOf(hr(bed, 48, 600L),
                SleepSessionRecord(bed, zone.rules.getOffset(bed), wake, zone.rules.getOffset(wake), meta),
                StepsRecord(at(d, 10), zone.rules.getOffset(at(d, 10)), at(d, 11), zone.rules.getOffset(at(d, 11)), 6000L, meta))
        })
        health.refresh(full = true)
        assertEquals(null, health.state.value.error)
        // The missing-data summary is passed as the message, so a failure shows which data still
        // counts as missing.
        assertFalse(MissingData.of(health.state.value, LogicalDay.today()).toString(), cardShown())
    }
}
