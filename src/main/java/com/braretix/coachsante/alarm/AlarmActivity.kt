/*
 * Shows the ringing alarm over the lock screen with a live clock, the orbe and stop/snooze
 * buttons, and closes itself once ringing stops. The appearance setting is read once, blocking,
 * before composition, then kept in sync from the settings flow. The activity watches
 * AlarmRingService.ringing to decide when to close, and the buttons send action strings to that
 * service before finishing.
 */
package com.braretix.coachsante.alarm

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.ui.theme.CoachTheme
import com.braretix.coachsante.ui.theme.Design
import java.time.LocalTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * Vue qui s'ouvre AU-DESSUS de l'écran verrouillé quand une alarme sonne : l'heure, l'orbe du réveil et les
 * boutons Arrêter / Répéter. Se ferme toute seule quand le son s'éteint.
 */
class AlarmActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT))
        // These two calls only exist from API 27; older devices get only the keep-screen-on flag
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val container = (application as CoachSanteApp).container
        // Waits on the main thread so that Design.appearance is set before the first frame is
        // drawn.
        Design.appearance = runBlocking { container.settings.current().appearance }

        setContent {
            val s by container.settings.settings.collectAsStateWithLifecycle(initialValue = null)
            // SideEffect writes the shared value only after a successful composition, and only
            // when it changed.
            s?.appearance?.let { a -> if (Design.appearance != a) SideEffect { Design.appearance = a } }
            CoachTheme {
                val ringing by AlarmRingService.ringing.collectAsStateWithLifecycle()

                var now by remember { mutableStateOf(LocalTime.now()) }
                // Keyed on Unit, so one loop runs for the composition's lifetime and is cancelled
                // with it.
                LaunchedEffect(Unit) { while (true) { now = LocalTime.now(); delay(1000) } }

                // Se ferme dès que le retentissement s'arrête, après une courte attente pour le confirmer.
                LaunchedEffect(ringing) {
                    // The effect restarts whenever ringing changes: if ringing turns false, then
                    // true again 800 ms later, the pending delay is cancelled and the activity
                    // stays. The value is read again after the wait.
                    if (!ringing) { delay(1500); if (!AlarmRingService.ringing.value) finish() }
                }

                // Contexte de l'orbe : configuration des alarmes et état de la nuit.
                val cfgFlow = remember { container.space.alarms.observe() }
                // The remembered flow keeps collection from restarting on each recomposition;
                // config is null until the first emission.
                val cfg by cfgFlow.collectAsStateWithLifecycle(initialValue = null)
                val night by NightService.state.collectAsStateWithLifecycle()

                AlarmRingingOrbe(
                    now = now,
                    firstName = s?.profile?.firstName,
                    config = cfg,
                    night = night,
                    onDismiss = {
                        AlarmRingService.send(this@AlarmActivity, "com.braretix.coachsante.alarm.STOP"); finish()
                    },
                    onSnooze = {
                        AlarmRingService.send(this@AlarmActivity, "com.braretix.coachsante.alarm.SNOOZE"); finish()
                    },
                )
            }
        }
    }
}
