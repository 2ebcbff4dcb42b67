/*
 * Runs the whole app on a tall screen to follow the Samsung Health path end to end. The
 * container's reader is polled out of CHECKING for up to 10 seconds and must settle on
 * NOT_INSTALLED. The test then installs the package, puts a sleep score in the SDK store and steps
 * into Health Connect, and opens the sources screen. Clicking the Samsung Health entry must lead
 * to the score reaching yesterday's day in the repository. The After method empties the SDK store
 * and resets the Health Connect shadow.
 */
package com.braretix.coachsante.data

import android.content.pm.PackageInfo
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.data.samsung.SamsungHealthReader
import com.braretix.coachsante.data.samsung.SamsungStatus
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.testing.Screen
import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DataTypes
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** O3 through the app: Samsung Health checked at start, access asked from the Sources page, its scores read. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h3000dp", shadows = [ShadowHealthConnectClientCompanion::class])
class SamsungSourcesTest {
    private val app = RuntimeEnvironment.getApplication() as CoachSanteApp
    private val zone = ZoneId.systemDefault()

    @After fun clear() {
        HealthDataService.getStore(app).clear()
        ShadowHealthConnectClientCompanion.reset()
    }

    @Test fun checkedAtStartThenAskedFromSourcesAndItsScoresRead() {
        val reader = app.container.samsungHealth
        val end = System.currentTimeMillis() + 10_000
        // The check runs at app start, so the loop gives it up to 10 seconds, checking every 20
        // ms.
        while (reader.state.value.status == SamsungStatus.CHECKING && System.currentTimeMillis() < end) Thread.sleep(20)
        // The state is passed as the failure message, so a timeout still shows the last status.
        assertTrue(reader.state.value.toString(), reader.state.value.status == SamsungStatus.NOT_INSTALLED)

        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = SamsungHealthReader.SHEALTH_PACKAGE })
        val day = LocalDate.now(zone).minusDays(1)
        fun at(h: Int) = day.atTime(h, 0).atZone(zone).toInstant()
        HealthDataService.getStore(app).insert(HealthDataPoint(DataTypes.SLEEP, at(1), at(8),
            values = mapOf(DataType.SleepType.SLEEP_SCORE to 84)))
        runBlocking {
            // The container's own Health Connect client is used, so the steps land where the app
            // reads them; !! fails the test at once if no client is available.
            app.container.healthConnect.clientOrNull()!!.insertRecords(listOf(StepsRecord(at(10), zone.rules.getOffset(at(10)),
                at(11), zone.rules.getOffset(at(11)), 4000L, Metadata.autoRecorded(Device(type = Device.TYPE_WATCH)))))
        }

        val s = Screen.launch("sources")
        s.until("Samsung Health to allow") { s.has("À autoriser") }
        s.click("Samsung Health")
        // The wait ends only once the sleep score of 84 reaches yesterday's day in the repository.
        s.until("Samsung sleep score read") { app.container.health.state.value.day(day)?.samsungSleepScore == 84.0 }
        assertTrue(s.has("Autorisé"))
    }
}
