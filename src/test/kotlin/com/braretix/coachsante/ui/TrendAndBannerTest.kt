/*
 * Launches MainActivity and checks two things through Screen's semantics plus real draws. Two
 * tests open a detail page with the demo extra, page through its 30-day trends, and draw the decor
 * view into a bitmap so that chart code runs. The third starts a live session, goes back home, and
 * checks that the share button lies below the session banner and the status bar. It then sends a
 * raw touch at the button's centre. Native graphics mode makes the bitmap draw a real draw.
 */
package com.braretix.coachsante.ui

import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.testing.Screen
import com.braretix.coachsante.ui.screens.strength.LiveSessionBannerHeight
import com.braretix.coachsante.ui.screens.strength.startSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The day trend on a date without data (H14), and the page top under a live banner. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowHealthConnectClientCompanion::class])
class TrendAndBannerTest {
    private val app = RuntimeEnvironment.getApplication() as CoachSanteApp

    /** The demo's days, a tall screen so that the chart's row composes; the trend moved to a date before them. */
    @Config(qualifiers = "w360dp-h1600dp")
    @Test fun dayTrendOnADateWithoutDataSaysSoInsteadOfDrawing() {
        // Marks the application as debuggable before the activity starts, so that any code
        // checking this flag sees a debug build.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val today = LogicalDay.today()
        val s = Screen.launch(Routes.detail("effort", today)) { putExtra("demo", true) }
        // Waits until today's score has an exercise-minutes baseline, so the trend page has the
        // demo data to work from.
        s.until("effort baselines") { app.container.health.state.value.score(today)?.baselines?.exerciseMinutes != null }
        s.click("Tendances sur 30 jours")
        // One step on with the › control moves to the trend that is checked below as "Durée
        // d'exercice".
        s.click("›", exact = true)
        // Opens the date picker from the button that shows today's date.
        s.click(today.toString())
        repeat(5) { s.click("Mois précédent") }
        // Matches the month the picker shows after five steps back, on its first day.
        val before = today.minusMonths(5).withDayOfMonth(1)
        // The leading space keeps day cells " 11 " and " 21 " from matching, since click tests
        // with contains.
        s.click(" 1 " + DateTimeFormatter.ofPattern("MMMM yyyy", Locale.FRENCH).format(before))
        s.click("Choisir", exact = true)
        // Switches the trend to its day view on the chosen date.
        s.click("Jour", exact = true)
        // Canvas code runs on a draw only, as on a display.
        val decor = s.activity.window.decorView
        decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))
        // The chosen date appears as text, and the empty-data message stands in for the chart.
        assertTrue(s.allText().toString(), s.has("Durée d'exercice") && s.has("$before") && s.has("Pas encore assez de données sur cette période."))
    }

    /** The demo's days: "FC en journée", a trend whose axis does not start at 0, draws its chart and range. */
    @Config(qualifiers = "w360dp-h1600dp")
    @Test fun trendNotBasedOnZeroDrawsItsChart() {
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val today = LogicalDay.today()
        val s = Screen.launch(Routes.detail("effort", today)) { putExtra("demo", true) }
        // Waits for today's daytime heart-rate baseline, which this trend needs.
        s.until("effort baselines") { app.container.health.state.value.score(today)?.baselines?.hrDay != null }
        s.click("Tendances sur 30 jours")
        // Two steps on with › reach "FC en journée".
        repeat(2) { s.click("›", exact = true) }
        val decor = s.activity.window.decorView
        decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))
        // The "Plage normale ·" text shows the trend found its range.
        assertTrue(s.allText().toString(), s.has("FC en journée") && s.has("Plage normale ·"))
    }

    @Test fun pageTopUnderTheSessionBannerStaysReachable() {
        // Starts a free session in the stores before launch, so the app opens on it.
        runBlocking { startSession(app.container, null) }
        val s = Screen.launch()
        s.until("session opened") { s.has("Ajouter un exercice") }
        s.click("Retour", exact = true)
        // Home must be shown with the banner still on top, the session screen gone.
        s.until("home under the banner") { !s.has("Ajouter un exercice") && s.has("Mettre la séance en pause") && s.has("Partager ma journée") }
        val decor = s.activity.window.decorView
        // 0 when the window has no insets.
        val status = ViewCompat.getRootWindowInsets(decor)?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
        // The node carrying the share description gives the button's place in window pixels.
        val share = s.nodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Partager ma journée") == true }.boundsInWindow
        // The button's top must be below the banner, whose dp height times density gives pixels,
        // plus the status bar.
        assertTrue("$share", share.top >= LiveSessionBannerHeight.value * decor.resources.displayMetrics.density + status)
        // A finger on the share button opens the share studio, not the session.
        val t = SystemClock.uptimeMillis()
        // A raw down and up at the button's centre goes through hit testing, so a banner lying
        // over the button would take the touch instead.
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) MotionEvent.obtain(t, t, a, share.center.x, share.center.y, 0).also { decor.dispatchTouchEvent(it) }.recycle()
        // "Autre…" only shows in the share studio.
        s.until("share studio") { s.has("Autre…") }
    }
}
