/*
 * Renders a home-screen widget comparing an estimated biological age with the real age. Platform
 * refresh requests are handed to OrbeWidgets.updateAll, while the suspend update in the companion
 * reads settings, health state, blood results, journal entries and strength history from the
 * shared container. It builds a BiologyData snapshot from them, fills a RemoteViews layout and
 * pushes it to every placed instance. With no instance placed it returns before loading any data.
 */
package com.braretix.coachsante.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import com.braretix.coachsante.R
import com.braretix.coachsante.bio.BloodStore
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.screens.biology.BiologyData
import kotlinx.coroutines.flow.first

class BioAgeWidget : AppWidgetProvider() {

    /**
     * The given manager and ids are ignored; the refresh goes through the shared updateAll path.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        OrbeWidgets.updateAll(context)
    }

    companion object {
        /**
         * Must be called from a coroutine, since it suspends until the settings flow emits its
         * first value.
         */
        suspend fun update(context: Context) {
            val ids = OrbeWidgets.ids(context, BioAgeWidget::class.java)
            if (ids.isEmpty()) return
            val c = OrbeWidgets.container(context)
            val weekStart = BiologyData.currentMonday()
            val profile = c.settings.settings.first().profile
            val snap = BiologyData.snapshot(
                state = c.health.state.value, profile = profile, demo = c.demo,
                blood = BloodStore(c.db).all(),
                journal = c.db.journal().entries(weekStart.minusDays(40).toString()),
                alwaysNo = c.space.journal.alwaysNo(),
                journalDefs = c.db.journal().defs().filter { !it.hidden }.map { it.id }.toSet(),
                monday = weekStart,
                strength = runCatching { c.space.strength.history() }.getOrDefault(emptyList()),
                since = runCatching { c.space.journal.since() }.getOrNull(),
            )
            val result = snap.result
            val views = WidgetLook.views(context, R.layout.widget_bioage)
            OrbeWidgets.scene(context, views, R.id.wa_scene, Atmosphere.AUBE, 2, 2)
            val bioAge = result?.age
            val real = snap.realAge
            // Full display needs a result, its age and a known real age; otherwise the text says
            // whether the age is missing or the data is insufficient.
            if (result != null && bioAge != null && real != null) {
                views.setTextViewText(R.id.wa_value, F.n1(bioAge))
                views.setTextViewText(R.id.wa_delta, BiologyData.deltaText(result.delta))
                WidgetLook.color(context, views, R.id.wa_delta) {
                    // A null delta counts as 0.0 and shows the normal color; only a positive delta
                    // shows the warning color.
                    if ((result.delta ?: 0.0) <= 0.0) O.normal else O.warn
                }
                WidgetLook.image(context, views, R.id.wa_dial) { light -> WidgetArt.dial(bioAge, real, light = light) }
            } else {
                views.setTextViewText(R.id.wa_value, "—")
                views.setTextViewText(R.id.wa_delta, if (real == null) "Renseigne ton âge" else "Pas assez de données")
                WidgetLook.image(context, views, R.id.wa_dial) { light -> WidgetArt.dial(30.0, 30, light = light) }
            }
            views.setOnClickPendingIntent(R.id.wa_root, OrbeWidgets.open(context, "biology", 9202))
            AppWidgetManager.getInstance(context).updateAppWidget(ids, views)
        }
    }
}
