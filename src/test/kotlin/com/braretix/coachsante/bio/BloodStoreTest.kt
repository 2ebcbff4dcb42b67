package com.braretix.coachsante.bio

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.stubs.keystore.FakeAndroidKeyStoreProvider
import com.braretix.coachsante.testing.Screen
import com.braretix.coachsante.ui.screens.biology.BloodTestOrbe
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BloodStoreTest {
    private val db = AppDatabase.open(RuntimeEnvironment.getApplication(), demo = false)

    @After fun close() = db.close()

    @Test fun aValueOutOfRangeIsFlaggedAndTheLatestReadingWins() = runBlocking {
        val store = BloodStore(db)
        store.save(BloodTest("a", "2025-01-10", mapOf("glucose" to 5.0, "crp" to 0.5)))
        store.save(BloodTest("b", "2025-03-02", mapOf("glucose" to 7.2)))
        val latest = BloodStore.latest(store.all())
        val (date, glucose) = latest.getValue(BloodMarker.GLUCOSE)
        assertEquals(LocalDate.of(2025, 3, 2), date)
        assertEquals("Élevé", BloodMarker.GLUCOSE.status(glucose))
        // A marker the newer test did not measure keeps its older reading.
        assertEquals("Normal", BloodMarker.CRP.status(latest.getValue(BloodMarker.CRP).second))
        // The panel is incomplete, so no PhenoAge is computed from it.
        assertNull(PhenoAge.compute(store.all().last(), 40.0))

        store.delete("b")
        assertEquals(5.0, BloodStore.latest(store.all()).getValue(BloodMarker.GLUCOSE).second, 0.0)
    }

    // A tall screen, so that the page composes every marker down to the save button.
    @Config(qualifiers = "w360dp-h3000dp")
    @Test fun savingAnOpenedTestUnchangedKeepsItsDecimals() {
        FakeAndroidKeyStoreProvider.install()
        Screen.resetCompose()
        val c = AppContainer(RuntimeEnvironment.getApplication())
        val store = BloodStore(c.db)
        val values = mapOf("creatinine" to 87.25, "crp" to 0.43)
        runBlocking { store.save(BloodTest("p", "2025-01-10", values)) }
        var back = false
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { BloodTestOrbe(c, "p") { back = true } }
        val s = Screen(activity)
        s.until("the stored test loads") { s.has("Supprimer ce bilan") }
        s.click("Enregistrer")
        s.until("the save") { back }
        assertEquals(values, runBlocking { store.all() }.single { it.id == "p" }.values)
    }
}
