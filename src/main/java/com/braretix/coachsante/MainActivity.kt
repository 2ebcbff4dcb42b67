/*
 * Hosts the Compose UI and passes a pending navigation route from the launch or new intent into
 * CoachSanteRoot, which clears it through onInitialRouteConsumed. Before composing, creation reads
 * the stored appearance synchronously, handles a Google OAuth redirect and, in debuggable builds
 * only, applies a demo-mode extra. Resume and pause toggle AppVisibility.foreground, and resume
 * also notifies Scheduler and starts a zone check on the container scope.
 */
package com.braretix.coachsante

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.braretix.coachsante.travel.AppVisibility
import com.braretix.coachsante.travel.ZoneCheck
import com.braretix.coachsante.ui.CoachSanteRoot
import com.braretix.coachsante.ui.theme.CoachTheme
import com.braretix.coachsante.ui.theme.Design
import com.braretix.coachsante.work.Scheduler
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class MainActivity : ComponentActivity() {

    /**
     * Kept as Compose state so a route set by onNewIntent after the first composition still
     * reaches CoachSanteRoot; null means no screen to open.
     */
    private val pendingRoute = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        pendingRoute.value = intent?.getStringExtra(EXTRA_ROUTE)
        val app = application as CoachSanteApp
        // runBlocking holds the main thread until settings are read, so Design.appearance is set
        // before setContent first composes.
        Design.appearance = runBlocking { app.container.settings.current().appearance }
        // Skipped on recreation, so a rotation with the same intent does not complete the OAuth
        // sign-in a second time.
        if (savedInstanceState == null) handleAuth(intent)
        // Raccourci adb, build débogable seulement : marque l'accueil comme
        // terminé et règle le mode démo.
        //   … --ez demo true   # mode démo activé
        //   … --ez demo false  # mode démo désactivé
        if (
            applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 &&
            intent?.hasExtra("demo") == true
        ) {
            val demo = intent.getBooleanExtra("demo", false)
            runBlocking {
                app.container.settings.setOnboardingDone(true)
                // setDemoMode runs only when the mode actually changes, so repeating the same
                // extra does nothing.
                if (app.container.demo != demo) app.container.setDemoMode(demo)
            }
        }

        setContent {
            CoachTheme {
                CoachSanteRoot(
                    container = app.container,
                    initialRoute = pendingRoute.value,
                    onInitialRouteConsumed = { pendingRoute.value = null },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        AppVisibility.foreground = true
        Scheduler.onAppOpened(this)
        // Vérifie la zone à chaque retour au premier plan.
        val app = application as CoachSanteApp
        app.container.scope.launch { ZoneCheck.run(app, notifyIfBackground = false) }
    }

    override fun onPause() {
        super.onPause()
        AppVisibility.foreground = false
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity intent so later reads of intent see this one, not the launch
        // intent.
        setIntent(intent)
        pendingRoute.value = intent.getStringExtra(EXTRA_ROUTE)
        handleAuth(intent)
    }

    /** Retour d'OAuth Google (`orbe://auth`) : termine la connexion puis
     *  ouvre l'écran du compte. */
    private fun handleAuth(intent: Intent?) {
        val uri = intent?.data ?: return
        // Any other URI returns here and leaves pendingRoute as set from the route extra.
        if (uri.scheme != "orbe" || uri.host != "auth") return
        val app = application as CoachSanteApp
        val cloud = app.container.cloud
        app.container.scope.launch {
            runCatching {
                cloud.auth.completeOAuth(uri)
                cloud.afterSignIn()
            }.onSuccess {
                cloud.message.value = "Connecté avec Google."
            }.onFailure { e ->
                cloud.message.value = e.message ?: "Connexion Google impossible."
            }
        }
        // Set right away, before the launched sign-in finishes, so the account screen opens while
        // the result is pending; this overrides any route extra from the same intent.
        pendingRoute.value = "settings-account"
    }

    companion object {
        const val EXTRA_ROUTE = "route"
    }
}
