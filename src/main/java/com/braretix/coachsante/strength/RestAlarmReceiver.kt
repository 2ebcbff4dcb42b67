package com.braretix.coachsante.strength

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.VibrationEffect
import android.os.Vibrator
import com.braretix.coachsante.CoachSanteApp
import kotlinx.coroutines.launch

/**
 * Alarmes exactes du repos posées par [WorkoutService] : fin du repos, ou avec l'extra `warn`,
 * 10 s avant la fin. En mode complet : vibration, et son de fin si [StrengthPrefs.restSound] ;
 * en mode discret, seule la notification de séance change.
 */
class RestAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val warn = intent.getBooleanExtra("warn", false)
        val app = context.applicationContext as? CoachSanteApp ?: return
        val pending = goAsync()
        app.container.scope.launch {
            try {
                val prefs = app.container.space.strength.prefs()
                if (prefs.restAlert != RestAlert.FULL) return@launch
                context.getSystemService(Vibrator::class.java)
                    ?.vibrate(VibrationEffect.createOneShot(if (warn) 150L else 600L, VibrationEffect.DEFAULT_AMPLITUDE))
                if (!warn && prefs.restSound) {
                    RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.play()
                }
            } finally {
                pending.finish()
            }
        }
    }
}
