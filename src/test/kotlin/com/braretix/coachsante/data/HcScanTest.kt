/*
 * Checks HcScan.run on heart-rate and sleep records written under one watch package into a fake
 * Health Connect client. The test seeds three nights and runs the scan with a HealthConnectManager
 * and the database's key-value store. It then checks the grants, the per-origin heart and sleep
 * summaries, the device list, and that the stored scan loads back equal. setUp assigns the fake
 * after reset and opens the non-demo database, which tearDown closes.
 */
package com.braretix.coachsante.data

import android.app.Application
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.FakeHealthConnectClient
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.healthconnect.HcScan
import com.braretix.coachsante.data.healthconnect.HcType
import com.braretix.coachsante.data.healthconnect.HealthConnectManager
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** D2: the Health Connect scan, "what the watch sends", on records a watch app wrote. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowHealthConnectClientCompanion::class])
class HcScanTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val zone = ZoneId.systemDefault()
    /**
     * The package the fake stamps as origin on every inserted record; the scan's per-origin
     * entries are looked up by it.
     */
    private val watch = "com.sec.android.app.shealth"
    private val fake = FakeHealthConnectClient(packageName = watch)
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

    @Test fun scanTellsWhoWritesHowOftenAndWithWhichDevice() = runBlocking {
        val meta = Metadata.autoRecorded(Device(manufacturer = "Samsung", model = "Galaxy Watch", type = Device.TYPE_WATCH))
        // Nights two, three and four days back, so each 00:00–06:00 window lies fully in the past.
        val nights = (2..4).map { LocalDate.now(zone).minusDays(it.toLong()) }
        fake.insertRecords(nights.flatMap { d ->
            val start = d.atStartOfDay(zone).toInstant()
            val end = start.plusSeconds(6 * 3600)
            listOf(
                // Every 10 minutes from midnight to 6:00.
                HeartRateRecord(start, zone.rules.getOffset(start), end, zone.rules.getOffset(end),
                    (0 until 36).map { HeartRateRecord.Sample(start.plusSeconds(it * 600L), 55) }, meta),
                SleepSessionRecord(start, zone.rules.getOffset(start), end, zone.rules.getOffset(end), meta,
                    stages = listOf(SleepSessionRecord.Stage(start, end, SleepSessionRecord.STAGE_TYPE_DEEP))),
            )
        })

        // The scan is given the key-value store so it can save its result, which the last
        // assertion loads back.
        val scan = HcScan.run(app, HealthConnectManager(app), db.kv())

        assertTrue(scan.isGranted(HcType.HEART_RATE))
        assertTrue(scan.received(HcType.HEART_RATE))
        val heart = scan.heart.single { it.origin == watch }
        // 36 samples spaced 600 s apart leave a 10-minute gap between every pair, so the median
        // gap is 10.
        assertEquals(10, heart.medianGapMin)
        // One heart-rate record on each of three dates gives three nights.
        assertEquals(3, heart.nights)
        // The single deep stage of each session is reported under the kind "profond".
        assertEquals(listOf("profond"), scan.sleep.single { it.origin == watch }.kinds)
        assertEquals("Samsung Galaxy Watch", scan.devices.single().name)
        // Three heart-rate and three sleep records share one device, so the list holds one entry
        // with a count of 6.
        assertEquals(6, scan.devices.single().count)
        // The scan is kept for the next screen.
        assertEquals(scan, HcScan.load(db.kv()))
    }
}
