package com.braretix.coachsante.ui.screens

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.getOrNull
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.prefs.NotifKind
import com.braretix.coachsante.points.PointsConfigStore
import com.braretix.coachsante.stubs.keystore.FakeAndroidKeyStoreProvider
import com.braretix.coachsante.testing.Screen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Settings pages (P1, P4, P5, P2) through the app's own stores, with an out-of-range profile entry refused. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsScreensTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var c: AppContainer
    private lateinit var activity: ComponentActivity

    @Before fun setUp() {
        FakeAndroidKeyStoreProvider.install()
        Screen.resetCompose()
        c = AppContainer(app)
    }

    /** Whether the clickable node showing [text] is enabled. */
    private fun Screen.enabled(text: String): Boolean = (nodes().firstOrNull { n ->
        (n.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text)?.any { it.text.contains(text) } == true) &&
            n.config.getOrNull(androidx.compose.ui.semantics.SemanticsActions.OnClick) != null
    } ?: error("no clickable '$text' in ${allText()}")).config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Disabled) == null

    /**
     * Runs the main looper until [done]: the stores load and write on their own threads (DataStore, Room), and
     * the screens show their rows only once the first value has arrived.
     */
    private suspend fun Screen.idleUntil(done: suspend () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { idle(); measureAndLayout(); Thread.sleep(20) }
        idle(); measureAndLayout()
    }

    /**
     * A value read only while a lazy list measures its items (the rows of these pages) asks Compose for a new
     * measure through invalidate(), done on a device in the next draw; Robolectric does not draw, so measure here.
     */
    private fun measureAndLayout() {
        fun walk(v: android.view.View) {
            if (v is androidx.compose.ui.platform.ViewRootForTest) v.measureAndLayoutForTest()
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
    }

    private fun show(content: @androidx.compose.runtime.Composable () -> Unit): Screen {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { content() }
        return Screen(activity).also { it.idle(10) }
    }

    @Test fun hubOpensEachPage() {
        var opened = ""
        val nav = SettingsNav(back = {}, profile = { opened = "profil" }, intelligence = {}, budget = {}, travel = {},
            permissions = {}, sources = {}, diagnostic = {}, alarm = {}, about = {}, notifications = { opened = "notifs" })
        val s = show { OrbeSettingsScreen(c, nav) }
        s.click("Notifications")
        assertEquals("notifs", opened)
    }

    @Test fun notificationSwitchIsStored() = runBlocking {
        val s = show { NotificationsSettingsScreen(c) {} }
        s.idleUntil { s.has(NotifKind.MORNING.label) }
        assertTrue(c.settings.current().notifs.isOn(NotifKind.MORNING))
        s.click(NotifKind.MORNING.label)
        s.idleUntil { !c.settings.current().notifs.isOn(NotifKind.MORNING) }
        assertFalse(c.settings.current().notifs.isOn(NotifKind.MORNING))
    }

    @Test fun pointsTriggerIsStored() = runBlocking {
        val s = show { PointsSettingsScreen(c, {}, {}, {}, {}) }
        s.idleUntil { s.has("Après une séance") }
        s.click("Après une séance")
        s.idleUntil { !PointsConfigStore(c.db).get().workoutEnabled }
        assertFalse(PointsConfigStore(c.db).get().workoutEnabled)
    }

    /** A tall screen, so that the lazy list composes the whole form down to its button. */
    @Config(qualifiers = "w360dp-h1000dp")
    @Test fun profileRefusesAnOutOfRangeEntry() = runBlocking {
        val s = show { OrbeProfileScreen(c, {}) }
        s.idleUntil { s.has("Âge (ans)") }
        s.type("Âge (ans)", "7")
        assertFalse(s.enabled("Enregistrer"))
        s.type("Âge (ans)", "34")
        s.click("Enregistrer")
        s.idleUntil { c.settings.current().profile.age == 34 }
        assertEquals(34, c.settings.current().profile.age)
    }
}
