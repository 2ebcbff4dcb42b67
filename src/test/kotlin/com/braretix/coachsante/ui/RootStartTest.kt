/*
 * Launches MainActivity through Screen and checks the first screen's text: once with no route,
 * once with a route that names no page. In both cases the screen must show "(Accueil)" and "Ta
 * journée".
 */
package com.braretix.coachsante.ui

import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.testing.Screen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** C1/C2: the app starts from CoachSanteApp and MainActivity to the home tab once onboarding is done. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHealthConnectClientCompanion::class])
class RootStartTest {
    @Test fun startsOnTheHomeTab() {
        val s = Screen.launch()
        // The message is the whole screen text, so a failure shows what was on screen instead.
        assertTrue(s.allText().toString(), s.has("(Accueil)") && s.has("Ta journée"))
    }

    @Test fun anUnknownRouteLeavesTheAppOnHome() {
        // A route with no matching page must not crash or leave a blank screen.
        val s = Screen.launch("nowhere/at-all")
        assertTrue(s.allText().toString(), s.has("(Accueil)") && s.has("Ta journée"))
    }
}
