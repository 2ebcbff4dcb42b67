/*
 * Maps screen-off, screen-on and unlock broadcasts to screen events and passes each, stamped with
 * the current wall-clock milliseconds, to NightService.log for screenLog; any other action returns
 * without logging.
 */
package com.braretix.coachsante.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.braretix.coachsante.screen.ScreenEvent
import com.braretix.coachsante.screen.ScreenEventKind

/** Récepteur des événements écran éteint/allumé/déverrouillé, transmis à NightService.screenLog. */
class ScreenReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val kind = when (intent.action) {
            Intent.ACTION_SCREEN_OFF -> ScreenEventKind.SCREEN_OFF
            Intent.ACTION_SCREEN_ON -> ScreenEventKind.SCREEN_ON
            // USER_PRESENT is logged as UNLOCK, separate from SCREEN_ON, because Android sends it
            // once the keyguard is dismissed.
            Intent.ACTION_USER_PRESENT -> ScreenEventKind.UNLOCK
            else -> return
        }
        NightService.log(NightService.screenLog, ScreenEvent(System.currentTimeMillis(), kind))
    }
}
