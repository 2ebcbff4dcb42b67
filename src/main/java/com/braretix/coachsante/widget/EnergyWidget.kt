/*
 * Builds and pushes the live energy widget. onUpdate hands refreshing to OrbeWidgets.updateAll,
 * while the companion's suspend update reads the container's health state for the logical day.
 * From that state it derives the energy bank's current value, the average stress and the time left
 * before bedtime. It then fills one layout and applies it to every instance of this widget.
 */
package com.braretix.coachsante.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import com.braretix.coachsante.R
import com.braretix.coachsante.scoring.EnergyBank
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.screens.tonightData
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.roundToInt

/**
 * Énergie du jour (E(t)) + stress, en direct.
 */
class EnergyWidget : AppWidgetProvider() {
    override fun onUpdate(
        context: Context, manager: AppWidgetManager, ids: IntArray,
    ) {
        OrbeWidgets.updateAll(context)
    }

    companion object {
        suspend fun update(context: Context) {
            val ids = OrbeWidgets.ids(context, EnergyWidget::class.java)
            // With no placed instance, it skips all computing and view building.
            if (ids.isEmpty()) return
            val c = OrbeWidgets.container(context)
            val state = c.health.state.value
            val today = LogicalDay.today()
            val bank = EnergyBank.compute(
                state.days, state.scores, today, ZoneId.systemDefault(),
            )
            // A null bank leaves energy null, which shows as a dash and an empty bar.
            val energy = bank?.current
            val stress = state.day(today)?.stressAvg
            // Minutes restantes avant l'heure de coucher de ce soir,
            // gardées seulement entre 1 et 1080.
            val hoursLeft = state.score(today)?.let { sc ->
                val nextRing = c.space.alarms.nextRing()
                val ringStr = nextRing?.let { F.time(it) }
                val config = c.space.alarms.get()
                val calWake = c.space.alarms.calendarWake()
                val data = tonightData(state, today, sc, ringStr, config, calWake)
                val p = data.p
                val now = LocalTime.now()
                // With a bedtime of 1380 at 21:30 (nowMin 1290), (1380 - 1290 + 1440) % 1440 gives
                // 90. At exactly bedtime the result is 0, which the range drops.
                val nowMin = now.hour * 60 + now.minute
                ((p.bedtime - nowMin + 1440) % 1440).takeIf { it in 1..1080 }
            }
            val views = WidgetLook.views(context, R.layout.widget_energy)
            OrbeWidgets.scene(
                context, views, R.id.we_scene, Atmosphere.JOUR, 2, 2,
            )
            views.setTextViewText(
                R.id.we_value,
                energy?.roundToInt()?.toString() ?: "—",
            )
            WidgetLook.image(context, views, R.id.we_bar) {
                // The division by 100 turns 73.4 into a fill of 0.734, and the lambda's argument
                // is passed on as light.
                val pct = ((energy ?: 0.0) / 100.0).toFloat()
                WidgetArt.bar(pct, light = it)
            }
            // Null parts are dropped, so the line holds stress, time left, both joined by " · ",
            // or nothing.
            val line = listOfNotNull(
                stress?.let { "Stress moyen $it" },
                hoursLeft?.let {
                    "reste ${F.hm(it)} d'éveil"
                },
            ).joinToString(" · ")
            // A blank line falls back to the waiting-for-watch message.
            views.setTextViewText(
                R.id.we_line,
                line.ifBlank { "En attente des données de la montre" },
            )
            // The tap route carries today's epoch day, so it opens on the same logical day the
            // widget shows.
            views.setOnClickPendingIntent(
                R.id.we_root,
                OrbeWidgets.open(
                    context, "energy/${today.toEpochDay()}",
                    9250,
                ),
            )
            // One RemoteViews is applied to all ids in a single call.
            AppWidgetManager.getInstance(context).updateAppWidget(ids, views)
        }
    }
}
