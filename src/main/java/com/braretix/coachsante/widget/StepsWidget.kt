package com.braretix.coachsante.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import com.braretix.coachsante.R
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.O
import java.time.LocalDate
import kotlin.math.roundToInt

/**
 * « Pas du jour » : progression du jour et, surtout, la moyenne des derniers jours. Sert à
 * voir d'un coup d'œil si l'on bouge plus ou moins que d'habitude.
 */
class StepsWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = OrbeWidgets.updateAll(context)

    companion object {
        /**
         * Moyenne des pas sur les 30 derniers jours (aujourd'hui exclu). On ignore les jours
         * sans donnée ou à zéro.
         */
        fun usualSteps(
            steps: (LocalDate) -> Long?,
            today: LocalDate,
        ): Double? {
            // On ne prend que les jours réellement renseignés ; il en faut au moins 3 pour
            // donner une moyenne.
            val recorded = (1L..30L).mapNotNull { steps(today.minusDays(it))?.takeIf { v -> v > 0 } }
            // Example: previous days of 8000, 0, missing, 10000 and 6000 keep three values and
            // average 8000; with only two recorded days the result is null.
            return if (recorded.size >= 3) recorded.average() else null
        }

        suspend fun update(context: Context) {
            val ids = OrbeWidgets.ids(context, StepsWidget::class.java)
            if (ids.isEmpty()) return
            val health = OrbeWidgets.container(context).health
            val state = health.state.value

            // Uses the device's default time zone, so "today" follows the phone's local date.
            val today = LocalDate.now()
            val day = state.day(today)
            val steps = day?.steps
            val usual = usualSteps({ state.day(it)?.steps }, today)

            val v = WidgetLook.views(context, R.layout.widget_steps)
            OrbeWidgets.scene(context, v, R.id.wst_scene, Atmosphere.JOUR, 2, 2)
            v.setTextViewText(R.id.wst_value, steps?.let { F.n0(it) } ?: "—")

            // La barre compare le jour à la moyenne.
            val progress = if (steps != null && usual != null) (steps / usual).toFloat() else 0f
            WidgetLook.image(context, v, R.id.wst_bar) {
                WidgetArt.bar(progress, light = it, rounded = true)
            }
            // Matching the average exactly counts as above.
            val above = steps != null && usual != null && steps >= usual
            v.setTextViewText(
                R.id.wst_note,
                when {
                    usual == null -> "Halyn apprend ta moyenne"
                    above -> "Au-dessus de ta moyenne"
                    else -> "Ta moyenne : ${F.n0(usual.roundToInt())} pas"
                },
            )
            // Highlighted only when at or above the average.
            WidgetLook.color(context, v, R.id.wst_note) { if (above) O.normal else O.text2 }

            // Ligne secondaire : calories actives et distance du jour.
            v.setTextViewText(
                R.id.wst_line,
                listOfNotNull(
                    day?.activeKcal?.let { (if (day.activeKcalEstimated) "~" else "") + "${F.n0(it)} kcal actives" },
                    day?.distanceM?.takeIf { it >= 100 }?.let { "${F.n1(it / 1000)} km" },
                ).joinToString(" · ").ifBlank { if (steps == null) "En attente des données de la montre" else "" },
            )

            v.setOnClickPendingIntent(R.id.wst_root, OrbeWidgets.open(context, "activity", 9270))
            AppWidgetManager.getInstance(context).updateAppWidget(ids, v)
        }
    }
}
