/*
 * Builds the sleep widget from NightService's current state and pushes it to every placed
 * instance. A single PendingIntent is picked from the running flag, either a STOP action sent to
 * the service or a foreground start, and it is bound to both the root and the button. Title, line,
 * button label and buddy mood follow the same flag.
 */
package com.braretix.coachsante.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import com.braretix.coachsante.R
import com.braretix.coachsante.alarm.NightService
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.BuddyMood

/**
 * « Sommeil / je coupe » : pense à garder la montre pour la nuit, bonne nuit.
 * Deux états : avant (« Je vais dormir » → lance le service de nuit) et
 * pendant (« Bonne nuit », l'heure de réveil prévue et un bouton pour arrêter le suivi).
 */
class SleepWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = update(context)

    companion object {
        fun update(context: Context) {
            val ids = OrbeWidgets.ids(context, SleepWidget::class.java)
            // With no instance placed, nothing is built or sent.
            if (ids.isEmpty()) return
            val night = NightService.state.value
            // FLAG_UPDATE_CURRENT lets a later update reuse the matching PendingIntent with the
            // current intent, and FLAG_IMMUTABLE keeps its contents fixed.
            val flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
            val click = if (night.running) {
                // Arrêter : renvoie la commande STOP au service déjà actif.
                android.app.PendingIntent.getService(
                    context, 9211,
                    Intent(context, NightService::class.java).setAction("com.braretix.coachsante.night.STOP"),
                    flags,
                )
            } else {
                // The start intent carries no action and uses request code 9210, apart from 9211
                // for STOP, so the two PendingIntents never replace each other.
                android.app.PendingIntent.getForegroundService(
                    context, 9210, Intent(context, NightService::class.java), flags,
                )
            }

            val v = WidgetLook.views(context, R.layout.widget_sleep)
            OrbeWidgets.scene(context, v, R.id.ws_scene, Atmosphere.NUIT, 2, 2)
            WidgetLook.image(context, v, R.id.ws_face) {
                WidgetArt.buddy(
                    if (night.running) BuddyMood.SLEEP else BuddyMood.NODDING,
                    180, light = it,
                )
            }
            v.setTextViewText(R.id.ws_title, if (night.running) "Bonne nuit" else "Je vais dormir")
            v.setTextViewText(
                R.id.ws_line,
                when {
                    // The wake time shows only when tracking runs and a ring is planned. Running
                    // with a null plannedRing falls to the next branch.
                    night.running && night.plannedRing != null ->
                        "Suivi en cours · réveil vers ${F.time(night.plannedRing)}"
                    night.running -> "Suivi de nuit en cours"
                    else -> "Garde ta montre pour la nuit"
                },
            )
            v.setTextViewText(R.id.ws_button, if (night.running) "Arrêter" else "Lancer")
            v.setOnClickPendingIntent(R.id.ws_root, click)
            // The button repeats the root's click.
            v.setOnClickPendingIntent(R.id.ws_button, click)
            AppWidgetManager.getInstance(context).updateAppWidget(ids, v)
        }
    }
}
