/*
 * Writes a steps record under one package and a weight record under another into a fake Health
 * Connect client. It then checks that HealthConnectManager.inventory groups the types by origin,
 * keeps the latest time of each type and lists the types that have no records.
 */
package com.braretix.coachsante.data

import android.app.Application
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.units.Mass
import com.braretix.coachsante.data.healthconnect.HcType
import com.braretix.coachsante.data.healthconnect.HealthConnectManager
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** P12: the source inventory, who wrote what in Health Connect, through HealthConnectManager. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowHealthConnectClientCompanion::class])
class SourceInventoryTest {
    @After fun reset() = ShadowHealthConnectClientCompanion.reset()

    @Test fun inventoryGroupsRecordsByOriginApp() = runBlocking {
        val fake = FakeHealthConnectClient(packageName = "com.sec.android.app.shealth")
        ShadowHealthConnectClientCompanion.client = fake
        // Two hours back keeps both records in the past, the weight 60 s after the steps start.
        val t = Instant.now().minusSeconds(7200).truncatedTo(java.time.temporal.ChronoUnit.SECONDS)
        fake.insertRecords(listOf(StepsRecord(t, ZoneOffset.UTC, t.plusSeconds(600), ZoneOffset.UTC, 800L, Metadata.manualEntry())))
        // The new package name applies only to later inserts, giving a second origin for the
        // weight record.
        fake.setPackageName("com.withings.wiscale2")
        fake.insertRecords(listOf(WeightRecord(t.plusSeconds(60), ZoneOffset.UTC, Mass.kilograms(72.5), Metadata.manualEntry())))

        val inv = HealthConnectManager(RuntimeEnvironment.getApplication()).inventory()

        assertEquals(
            mapOf("com.sec.android.app.shealth" to listOf(HcType.STEPS), "com.withings.wiscale2" to listOf(HcType.WEIGHT)),
            inv.sources.associate { s -> s.origin to s.types.map { it.type } },
        )
        // For steps the latest time is the record's end, 600 s after t.
        assertEquals(t.plusSeconds(600), inv.lastByType[HcType.STEPS])
        // No heart-rate record was inserted, so that type must be listed as empty.
        assertTrue(HcType.HEART_RATE in inv.emptyTypes)
    }
}
