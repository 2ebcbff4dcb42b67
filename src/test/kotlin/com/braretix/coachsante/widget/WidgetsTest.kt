/*
 * Exercises each home-screen widget provider through Robolectric's AppWidgetManager shadow, with
 * the app container in demo mode and handed to OrbeWidgets.testContainer. place creates one
 * widget, waits for the refresh that creation triggers, runs the widget's own update and returns
 * the inflated view. text and routeOf read labels and follow the activity a click starts. After
 * each test the container hook and the global WidgetLook settings are reset, since they are static
 * and would leak into the next test.
 */
package com.braretix.coachsante.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.R
import com.braretix.coachsante.data.prefs.WidgetAppearance
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.Routes
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** W1–W11: each home-screen widget after its update, read from the views the RemoteViews build, and where its tap leads. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WidgetsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow lets tests create widgets and read back the view built from the RemoteViews last
     * applied to each one.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private lateinit var c: AppContainer

    /**
     * Demo mode is on before the container is handed to the widgets, so every update reads demo
     * data.
     */
    @Before fun demo() = runBlocking {
        c = AppContainer(app)
        c.setDemoMode(true)
        OrbeWidgets.testContainer = c
    }

    /**
     * WidgetLook is global: SYSTEM mode and an opaque background are restored so that
     * forcedAppearanceRecolorsTheText leaves nothing behind.
     */
    @After fun clear() {
        OrbeWidgets.testContainer = null
        WidgetLook.mode = WidgetAppearance.SYSTEM
        WidgetLook.transparent = false
    }

    /** Places one widget of [cls], runs its update and returns its view. */
    private fun place(cls: Class<out AppWidgetProvider>, layout: Int, update: suspend () -> Unit): View {
        // A snapshot of the scope's child jobs taken before creation, so that below only the jobs
        // started by this widget's creation are joined.
        val running = c.scope.coroutineContext.job.children.toSet()
        val id = widgets.createWidget(cls, layout)
        runBlocking {
            // createWidget delivers APPWIDGET_UPDATE, so onUpdate → OrbeWidgets.updateAll refreshes every widget on
            // c.scope (another thread); it is awaited so it does not reapply views at the same time as [update].
            c.scope.coroutineContext.job.children.filter { it !in running }.forEach { it.join() }
            update()
        }
        // The view is read after update, so it shows the views applied by the widget's own update.
        return widgets.getViewFor(id)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Clicks [id] and returns the "route" extra of the activity it starts. */
    private fun View.routeOf(id: Int): String? {
        // performClick fires the view's pending intent. nextStartedActivity takes the oldest
        // started intent off the queue, or null if there is none, so each call reads the intent of
        // its own click.
        findViewById<View>(id).performClick()
        return shadowOf(app).nextStartedActivity?.getStringExtra("route")
    }

    @Test fun scoresShowTodaysThreeScores() {
        val v = place(ScoresWidget::class.java, R.layout.widget_scores) { ScoresWidget.update(app) }
        val s = c.health.state.value.score(LogicalDay.today())
        // "—" stands for a missing score; the test follows the same rule, so it matches whether or
        // not demo data has a score for today.
        assertEquals(s?.sleep?.toString() ?: "—", v.text(R.id.w_sleep))
        assertEquals(s?.effort?.toString() ?: "—", v.text(R.id.w_effort))
        assertNotNull((v.findViewById<ImageView>(R.id.w_trio).drawable as? BitmapDrawable)?.bitmap)
    }

    @Test fun eachWidgetOpensItsRoute() {
        val today = LogicalDay.today()
        // Each case pairs a provider class, its layout and its root view id with the route
        // expected from a tap on the root; three widgets share "activity".
        val cases = listOf(
            Triple(BuddyWidget::class.java, R.layout.widget_buddy, R.id.wb_root) to "coach?from=Widget",
            Triple(BioAgeWidget::class.java, R.layout.widget_bioage, R.id.wa_root) to "biology",
            Triple(LoadWidget::class.java, R.layout.widget_load, R.id.wl_root) to "activity",
            Triple(ProgramWidget::class.java, R.layout.widget_program, R.id.wp_root) to "activity",
            Triple(TonightWidget::class.java, R.layout.widget_tonight, R.id.wt_root) to Routes.detail("sleep", today),
            Triple(EnergyWidget::class.java, R.layout.widget_energy, R.id.we_root) to "energy/${today.toEpochDay()}",
            Triple(StepsWidget::class.java, R.layout.widget_steps, R.id.wst_root) to "activity",
        )
        // Each provider's update is looked up by class; getValue throws if a case has no entry
        // here.
        val updates = mapOf<Class<*>, suspend () -> Unit>(
            BuddyWidget::class.java to { BuddyWidget.update(app) },
            BioAgeWidget::class.java to { BioAgeWidget.update(app) },
            LoadWidget::class.java to { LoadWidget.update(app) },
            ProgramWidget::class.java to { ProgramWidget.update(app) },
            TonightWidget::class.java to { TonightWidget.update(app) },
            EnergyWidget::class.java to { EnergyWidget.update(app) },
            StepsWidget::class.java to { StepsWidget.update(app) },
        )
        for ((w, route) in cases) {
            val v = place(w.first, w.second, updates.getValue(w.first))
            // simpleName is the failure message, so a wrong route names its widget.
            assertEquals(w.first.simpleName, route, v.routeOf(w.third))
        }
    }

    @Test fun healthTilesOpenTheirMeasure() {
        val v = place(HealthWidget::class.java, R.layout.widget_health) { HealthWidget.update(app) }
        assertTrue(v.text(R.id.wh_summary).isNotBlank())
        assertEquals("VFC", v.text(R.id.wh_l2))
        // The second tile, labelled VFC, must open an hrv detail; only the route prefix is
        // checked, not what follows it.
        assertTrue(v.routeOf(R.id.wh_g2)!!.startsWith("activity-detail/hrv/"))
    }

    @Test fun sessionWidgetStartsTheRightSession() {
        val v = place(SessionWidget::class.java, R.layout.widget_session) { SessionWidget.update(app) }
        val route = v.routeOf(R.id.wx_root)!!
        // The expected route follows the label the widget chose from demo state, for example
        // "Reprendre" leads to "session"; any other label must lead to a start-session route.
        val expected = when (v.text(R.id.wx_button)) {
            "Reprendre" -> "session"
            "Voir l'activité" -> "activity"
            "▶  Séance libre" -> "start-session/free"
            else -> "start-session/"
        }
        assertTrue(route, route.startsWith(expected))
    }

    @Test fun sleepWidgetOffersToStartTheNight() {
        val v = place(SleepWidget::class.java, R.layout.widget_sleep) { SleepWidget.update(app) }
        assertEquals("Je vais dormir", v.text(R.id.ws_title))
        assertEquals("Lancer", v.text(R.id.ws_button))
    }

    @Test fun forcedAppearanceRecolorsTheText() {
        // The mode is forced after the refresh that placing runs, which rereads it from the settings.
        val light = place(StepsWidget::class.java, R.layout.widget_steps) {
            WidgetLook.mode = WidgetAppearance.LIGHT
            StepsWidget.update(app)
        }.findViewById<TextView>(R.id.wst_value).currentTextColor
        val dark = place(StepsWidget::class.java, R.layout.widget_steps) {
            WidgetLook.mode = WidgetAppearance.DARK
            StepsWidget.update(app)
        }.findViewById<TextView>(R.id.wst_value).currentTextColor
        // Only a difference between the LIGHT and DARK text colours is required, not particular
        // colour values.
        assertNotEquals(light, dark)
    }
}
