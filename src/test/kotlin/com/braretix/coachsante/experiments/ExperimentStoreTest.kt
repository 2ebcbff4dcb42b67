package com.braretix.coachsante.experiments

import com.braretix.coachsante.data.db.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ExperimentStoreTest {
    private val db = AppDatabase.open(RuntimeEnvironment.getApplication(), demo = false)

    @After fun close() = db.close()

    @Test fun startingASecondExperimentStopsTheRunningOne() = runBlocking {
        val store = ExperimentStore(db)
        val day = LocalDate.of(2026, 3, 2)
        val first = store.start("no_coffee", "Pas de café après 14 h", "", 14, true, day)
        val second = store.start("no_screen", "Pas d'écran au lit", "", 14, true, day.plusDays(5))
        val today = day.plusDays(5)
        assertFalse(store.get(first.id)!!.isActive(today))
        assertEquals(day.plusDays(4).toString(), store.get(first.id)!!.stoppedOn)
        assertTrue(store.get(second.id)!!.isActive(today))
    }
}
