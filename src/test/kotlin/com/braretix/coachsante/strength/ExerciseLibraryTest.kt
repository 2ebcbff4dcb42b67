package com.braretix.coachsante.strength

import com.braretix.coachsante.ui.components.MuscleGroup
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The exercise library read from the bundled assets: the two catalogues merged, searched and filtered. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ExerciseLibraryTest {
    private val lib = ExerciseLibrary(RuntimeEnvironment.getApplication())

    @Test fun bundledCataloguesMergeThroughTheirLinks() = runBlocking {
        val all = lib.all()
        assertFalse(lib.isEmptyLibrary())
        // The linked exds entry gives its steps and GIF to the catalogue entry and is not listed twice.
        val bench = lib.byId("bench-press")!!
        assertEquals("bench-press.gif", bench.gif)
        assertTrue(bench.steps_fr.isNotEmpty())
        assertNull(all.firstOrNull { it.id == "exds-bench-press" })
        // A similar entry only lends its GIF and stays in the list.
        assertEquals("crunch.gif", lib.byId("plank")!!.gif)
        assertTrue(all.any { it.id == "exds-crunch" })
        // Every muscle group the app filters on has an exercise.
        MuscleGroup.entries.forEach { g -> assertTrue("$g", all.any { g in it.primaryGroups }) }
    }

    @Test fun searchToleratesAccentsAndFiltersByGroupAndEquipment() = runBlocking {
        assertEquals("exds-push-up", lib.search("pompes", null, null).first().id)
        assertEquals("squat", lib.search("SQUAT barre", null, null).first().id)
        val legsBodyweight = lib.search("", MuscleGroup.QUADS, "Poids du corps")
        assertEquals(listOf("walking-lunge"), legsBodyweight.map { it.id })
    }
}
