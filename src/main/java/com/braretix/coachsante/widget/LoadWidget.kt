/*
 * Renders a home-screen widget that shows today's cardio and strength training load. A system
 * update only hands off to OrbeWidgets.updateAll. The suspend update reads the current health
 * state and one snapshot of the strength history, builds a load series for each kind and keeps its
 * last entry. Each load becomes a gauge image, a number and a coloured status label, with a
 * placeholder when there is no strength history. The views are then pushed to every placed
 * instance at once.
 */
package com.braretix.coachsante.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import com.braretix.coachsante.R
import com.braretix.coachsante.scoring.LoadStatus
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.screens.activity.ActivityMetrics
import com.braretix.coachsante.ui.screens.activity.orbeTone
import kotlinx.coroutines.flow.first
import java.time.LocalDate

/**
 * Widget « Charge » : jauge, valeur et statut de la charge cardio et muscu.
 */
class LoadWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        OrbeWidgets.updateAll(context)
    }

    companion object {
        suspend fun update(context: Context) {
            val ids = OrbeWidgets.ids(context, LoadWidget::class.java)
            // Stops before any data work when no instance of this widget is placed.
            if (ids.isEmpty()) return
            val c = OrbeWidgets.container(context)
            val state = c.health.state.value
            val today = LocalDate.now()
            // first() suspends until the history flow emits once, so this takes a single snapshot
            // and does not keep observing.
            val v = c.space.strength.observeHistory().first()
            val weightKg = state.longTerm.lastWeight?.value
            // The second value of the last pair in the series is the load state used for the
            // display.
            val cardio = ActivityMetrics.loadSeries(
                ActivityMetrics.cardioDaily(state), ActivityMetrics.cardioDataDays(state),
                state, today, today
            ).last().second
            val muscle = ActivityMetrics.loadSeries(
                ActivityMetrics.muscleDaily(v, weightKg), ActivityMetrics.muscleDataDays(v),
                state, today, today
            ).last().second

            val views = WidgetLook.views(context, R.layout.widget_load)
            OrbeWidgets.scene(context, views, R.id.wl_scene, Atmosphere.BRAISE, 3, 2)
            WidgetLook.image(context, views, R.id.wl_cardio_g) {
                WidgetArt.gauge(cardio.acute, cardio.optimal, loadMax(cardio), isHot(cardio), light = it)
            }
            views.setTextViewText(R.id.wl_cardio_v, F.n0(cardio.acute))
            views.setTextViewText(R.id.wl_cardio_s, ActivityMetrics.loadStatusLabel(cardio.status))
            WidgetLook.color(context, views, R.id.wl_cardio_s) { orbeTone(ActivityMetrics.loadStatusColor(cardio.status)) }
            WidgetLook.image(context, views, R.id.wl_muscle_g) {
                WidgetArt.gauge(
                    if (v.isEmpty()) 0.0 else muscle.acute, muscle.optimal, loadMax(muscle),
                    isHot(muscle), light = it
                )
            }
            views.setTextViewText(R.id.wl_muscle_v, if (v.isEmpty()) "0" else F.n0(muscle.acute))
            views.setTextViewText(
                R.id.wl_muscle_s,
                if (v.isEmpty()) "Aucune séance" else ActivityMetrics.loadStatusLabel(muscle.status)
            )
            WidgetLook.color(context, views, R.id.wl_muscle_s) {
                if (v.isEmpty()) O.text2 else orbeTone(ActivityMetrics.loadStatusColor(muscle.status))
            }
            views.setOnClickPendingIntent(R.id.wl_root, OrbeWidgets.open(context, "activity", 9203))
            AppWidgetManager.getInstance(context).updateAppWidget(ids, views)
        }

        /**
         * Scale top for the gauge, e.g. optimal ending at 100 and acute 150 gives max(145, 172.5,
         * 10) = 172.5, so the needle stays below the end and the scale is never under 10.
         */
        private fun loadMax(s: com.braretix.coachsante.scoring.LoadState) =
            maxOf(s.optimal.endInclusive.toDouble() * 1.45, s.acute * 1.15, 10.0)

        /**
         * Only HIGH and OVERREACHING draw the gauge in its hot style.
         */
        private fun isHot(s: com.braretix.coachsante.scoring.LoadState): Boolean =
            s.status == LoadStatus.HIGH || s.status == LoadStatus.OVERREACHING
    }
}
