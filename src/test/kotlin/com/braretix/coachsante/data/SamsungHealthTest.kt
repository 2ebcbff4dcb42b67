/*
 * Checks SamsungHealthReader's status steps and reads against the Samsung Health SDK's in-memory
 * store under Robolectric. The reader first sees no package, and then an installed but
 * unauthorised app from which it reads nothing. After requestAccess from an activity it reports
 * the grants, and read then turns the three inserted points into extras keyed by kind. onIo runs
 * each suspending call on the IO dispatcher while idling the main looper; the After method empties
 * the store.
 */
package com.braretix.coachsante.data

import android.app.Activity
import android.app.Application
import android.content.pm.PackageInfo
import android.os.Looper
import com.braretix.coachsante.data.samsung.SamsungHealthReader
import com.braretix.coachsante.data.samsung.SamsungStatus
import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DataTypes
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** O3: Samsung Health access then read, through SamsungHealthReader and the SDK stand-in's store. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SamsungHealthTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * getStore(app) returns the same store across tests, so it is emptied after each one.
     */
    @After fun clear() = HealthDataService.getStore(app).clear()

    /** Runs [block] off the main thread while the main looper keeps turning (requestAccess hops onto it). */
    private fun <T> onIo(block: suspend () -> T): T = runBlocking {
        val job = async(Dispatchers.IO) { block() }
        // Without idling the main looper here, work posted to it would never run and the job could
        // not complete; the loop checks every 5 ms.
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        job.await()
    }

    @Test fun accessIsAskedThenScoresAndSignsAreRead() {
        val reader = SamsungHealthReader(app)
        assertEquals(SamsungStatus.NOT_INSTALLED, onIo { reader.check() }.status)
        // Registering the package makes the next check move from NOT_INSTALLED to TO_AUTHORIZE.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = SamsungHealthReader.SHEALTH_PACKAGE })

        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val zone = ZoneId.systemDefault()
        val store = HealthDataService.getStore(app)
        // Sleep from 9 h to 1 h ago scored 84, apnea from 8 h to 2 h ago marked detected, energy
        // score 60 s ago: all lie inside the 24-hour window read below.
        store.insert(HealthDataPoint(DataTypes.SLEEP, now.minusSeconds(9 * 3600), now.minusSeconds(3600),
            values = mapOf(DataType.SleepType.SLEEP_SCORE to 84)))
        store.insert(HealthDataPoint(DataTypes.SLEEP_APNEA, now.minusSeconds(8 * 3600), now.minusSeconds(2 * 3600),
            values = mapOf(DataType.SleepApneaType.DETECTED_SIGN to DataType.Detection.DETECTED)))
        store.insert(HealthDataPoint(DataTypes.ENERGY_SCORE, now.minusSeconds(60), zoneOffset = zone.rules.getOffset(now),
            values = mapOf(DataType.EnergyScoreType.ENERGY_SCORE to 77f)))

        // Installed, nothing granted yet: nothing is read.
        assertEquals(SamsungStatus.TO_AUTHORIZE, onIo { reader.check() }.status)
        // Before any grant, the read returns no extras even though the store holds three points.
        assertEquals(emptyList<Any>(), onIo { reader.read(now.minusSeconds(86_400), now, zone) }.extras)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val granted = onIo { reader.requestAccess(activity) }
        assertEquals(SamsungStatus.AUTHORIZED, granted.status)
        // requestAccess reports AUTHORIZED with a granted count of 4.
        assertEquals(4, granted.granted)

        val read = onIo { reader.read(now.minusSeconds(86_400), now, zone) }
        assertEquals(SamsungStatus.AUTHORIZED, reader.state.value.status)
        // Every extra value comes back as a Double: the integer score 84, the detected sign as 1.0
        // and the float 77.
        assertEquals(
            mapOf("samsung_sleep_score" to 84.0, "sleep_apnea_sign" to 1.0, "samsung_energy_score" to 77.0),
            read.extras.associate { it.kind to it.value },
        )
        // The energy extra's start, in epoch milliseconds, must fall on the same local date as the
        // point written one minute ago.
        assertEquals(now.minusSeconds(60).atZone(zone).toLocalDate(), Instant.ofEpochMilli(read.extras.first { it.kind == "samsung_energy_score" }.start).atZone(zone).toLocalDate())
    }
}
