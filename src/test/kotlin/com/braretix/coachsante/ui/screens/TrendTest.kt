package com.braretix.coachsante.ui.screens

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.MainActivity
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.stubs.keystore.FakeAndroidKeyStoreProvider
import com.braretix.coachsante.testing.Screen
import com.braretix.coachsante.ui.Routes
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/** H14: the effort detail's "Tendances sur 30 jours" page, drawn for each period over the demo's days. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowHealthConnectClientCompanion::class], qualifiers = "w360dp-h1600dp")
class TrendTest {
    @Test fun theTrendChartDrawsForEveryPeriodOverDaysWithoutData() {
        FakeAndroidKeyStoreProvider.install()
        Screen.resetCompose()
        ShadowChoreographer.setPaused(true)
        val app = RuntimeEnvironment.getApplication() as CoachSanteApp
        runBlocking { app.container.settings.setOnboardingDone(true) }
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val intent = Intent(app, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_ROUTE, Routes.detail("effort", LogicalDay.today()))
            .putExtra("demo", true)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val s = Screen(activity)
        val decor = activity.window.decorView
        // Canvas code runs on a draw only, as on a display.
        fun draw() { s.idle(); decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888))) }
        repeat(100) { if (!s.has("Tendances sur 30 jours") || app.container.health.state.value.score(LogicalDay.today()) == null) { Thread.sleep(50); s.idle() } }
        s.click("Tendances sur 30 jours")
        draw()
        assertFalse(s.allText().toString(), s.has("M1"))
        for (label in listOf("1A", "6M", "3M", "Jour", "30J")) { s.click(label); draw() }
        assertTrue(s.allText().toString(), s.has("Score d'effort"))
    }
}
