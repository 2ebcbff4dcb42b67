/*
 * Launches the app's real activity on the effort detail route in demo mode and draws its window
 * into a bitmap with native graphics. This makes the trend chart's canvas code run for each period
 * chip in turn, and the test fails if any of those draws throws.
 */
package com.braretix.coachsante.ui.screens

import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.testing.Screen
import com.braretix.coachsante.ui.Routes
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** H14: the effort detail's "Tendances sur 30 jours" page, drawn for each period over the demo's days. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowHealthConnectClientCompanion::class], qualifiers = "w360dp-h1600dp")
class TrendTest {
    @Test fun theTrendChartDrawsForEveryPeriodOverDaysWithoutData() {
        val app = RuntimeEnvironment.getApplication() as CoachSanteApp
        // The debuggable flag is set before Screen.launch, so the launched activity already sees
        // it.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val s = Screen.launch(Routes.detail("effort", LogicalDay.today())) { putExtra("demo", true) }
        val decor = s.activity.window.decorView
        // Canvas code runs on a draw only, as on a display.
        fun draw() { s.idle(); decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888))) }
        // Waits for both the entry and today's demo score in the health state, so the chart opens
        // with data behind it.
        s.until("trend entry and score") { s.has("Tendances sur 30 jours") && app.container.health.state.value.score(LogicalDay.today()) != null }
        s.click("Tendances sur 30 jours")
        draw()
        assertFalse(s.allText().toString(), s.has("M1"))
        // Each period chip is tapped and then drawn. "Score d'effort" must still show after the
        // last one, so no period leaves the page broken.
        for (label in listOf("1A", "6M", "3M", "Jour", "30J")) { s.click(label); draw() }
        assertTrue(s.allText().toString(), s.has("Score d'effort"))
    }
}
