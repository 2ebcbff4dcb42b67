/*
 * Renders the tonight sleep widget. onUpdate hands off to OrbeWidgets.updateAll, while the
 * companion's suspend update reads today's health state and alarm settings and fills RemoteViews
 * built by WidgetLook. Without a score for the logical day it shows a placeholder text and dashes.
 * Otherwise tonightData derives the sleep need, bedtime and wake time, and the sleep bank is shown
 * with a sign. Both paths push one set of views to every placed instance, with a tap opening the
 * sleep detail for that date.
 */
package com.braretix.coachsante.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import com.braretix.coachsante.R
import com.braretix.coachsante.alarm.AlarmType
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.Routes
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.screens.tonightData
import kotlin.math.abs

/**
 * « Ce soir » — le besoin de sommeil, l'heure de coucher et de réveil, la dette de sommeil, et le
 * plan du soir en une phrase.
 */
class TonightWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        OrbeWidgets.updateAll(context)
    }

    companion object {

        suspend fun update(context: Context) {
            val ids = OrbeWidgets.ids(context, TonightWidget::class.java)
            // With no placed instance of this widget, it returns before the container or state is
            // read.
            if (ids.isEmpty()) return
            val c = OrbeWidgets.container(context)
            val state = c.health.state.value
            val date = LogicalDay.today()
            val today = state.score(date)
            val alarms = c.space.alarms
            val alarm = alarms.get()
            // Prochaine sonnerie, gardée seulement si elle est encore à venir.
            val next = alarms.nextRing()?.takeIf { it > System.currentTimeMillis() }

            val v = WidgetLook.views(context, R.layout.widget_tonight)
            OrbeWidgets.scene(context, v, R.id.wt_scene, Atmosphere.NUIT, 3, 2)
            // The early return matters because tonightData and the bank lookup below need a
            // non-null score for the day.
            if (today == null) {
                v.setTextViewText(R.id.wt_need, "")
                v.setTextViewText(R.id.wt_line, "Le plan du soir arrive avec ta première nuit mesurée.")
                listOf(R.id.wt_bed, R.id.wt_wake, R.id.wt_bank).forEach { v.setTextViewText(it, "—") }
                v.setOnClickPendingIntent(R.id.wt_root, OrbeWidgets.open(context, Routes.detail("sleep", date), 9240))
                AppWidgetManager.getInstance(context).updateAppWidget(ids, v)
                return
            }

            // The upcoming ring, formatted as a time, becomes the event wake; it is null when no
            // ring lies ahead.
            val eventWake = next?.let { F.time(it) }
            val data = tonightData(state, date, today, eventWake, alarm, alarms.calendarWake())

            val p = data.p
            v.setTextViewText(R.id.wt_need, "${F.hm(p.need.sleep)} de sommeil")
            v.setTextViewText(
                R.id.wt_line,
                when (data.type) {
                    AlarmType.SLEEP_NEED -> "Réveil quand ton sommeil sera complet"
                    AlarmType.NONE -> "Sans alarme · réveil naturel vers ${F.clock(p.wake)}"
                    else -> "Couche-toi vers ${F.clock(p.bedtime)} pour te réveiller en forme"
                },
            )
            v.setTextViewText(R.id.wt_bed, F.clock(p.bedtime))
            // `~` : l'heure de réveil est estimée quand l'alarme sonne au besoin de sommeil.
            v.setTextViewText(R.id.wt_wake, (if (data.sleepNeedMode) "~" else "") + F.clock(p.wake))
            val bankMin = today.sleepBankMin
            // For example, -75 gives "−" plus F.hm(75), and 0 gives no sign. A null bank shows a
            // dash.
            val bank = bankMin?.let { min ->
                val sign = when { min < 0 -> "−"; min > 0 -> "+"; else -> "" }
                sign + F.hm(abs(min))
            } ?: "—"
            v.setTextViewText(R.id.wt_bank, bank)
            // Dette de plus d'une heure : couleur d'alerte.
            WidgetLook.color(context, v, R.id.wt_bank) {
                // A bank of exactly -60 keeps the normal color, while -61 turns to the warning
                // color. The lambda runs once for the light palette and once for the dark one.
                if (bankMin != null && bankMin < -60) O.warn else O.text
            }
            // The request code 9240 is the same as in the placeholder branch, so both paths open
            // the same detail route.
            v.setOnClickPendingIntent(R.id.wt_root, OrbeWidgets.open(context, Routes.detail("sleep", date), 9240))
            AppWidgetManager.getInstance(context).updateAppWidget(ids, v)
        }
    }
}
