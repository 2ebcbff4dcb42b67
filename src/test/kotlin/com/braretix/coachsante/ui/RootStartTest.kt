package com.braretix.coachsante.ui

import android.content.Intent
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.MainActivity
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.stubs.keystore.FakeAndroidKeyStoreProvider
import com.braretix.coachsante.testing.Screen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/** C1/C2: the app starts from CoachSanteApp and MainActivity to the home tab once onboarding is done. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHealthConnectClientCompanion::class])
class RootStartTest {
    private fun start(route: String?): Screen {
        FakeAndroidKeyStoreProvider.install()
        Screen.resetCompose()
        ShadowChoreographer.setPaused(true)   // frames come with the clock (idleFor), as on a display, not on each post
        val app = RuntimeEnvironment.getApplication() as CoachSanteApp
        runBlocking { app.container.settings.setOnboardingDone(true) }
        val intent = Intent(app, MainActivity::class.java)
        route?.let { intent.putExtra(MainActivity.EXTRA_ROUTE, it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return Screen(activity).also { s -> repeat(5) { s.idle() } }
    }

    @Test fun startsOnTheHomeTab() {
        val s = start(null)
        assertTrue(s.allText().toString(), s.has("(Accueil)") && s.has("Ta journée"))
    }

    @Test fun anUnknownRouteLeavesTheAppOnHome() {
        val s = start("nowhere/at-all")
        assertTrue(s.allText().toString(), s.has("(Accueil)") && s.has("Ta journée"))
    }
}
