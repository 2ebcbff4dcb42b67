/*
 * Renders the three-score widget: sleep, recovery and effort. The update reads today's score from
 * the current health state and draws the trio image for each light variant. It then fills the
 * three value labels and a target line and sets a tap that opens MainActivity. It is not
 * suspending and reads widget ids straight from AppWidgetManager.
 */
package com.braretix.coachsante.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import com.braretix.coachsante.R
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.components.Atmosphere

/** ③ Les trois scores — sommeil, récupération, effort — lus d'un coup d'œil. */
class ScoresWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = OrbeWidgets.updateAll(context)

    companion object {
        fun update(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, ScoresWidget::class.java))
            if (ids.isEmpty()) return
            val c = OrbeWidgets.container(context)
            // The score can be null when the logical day has none, so every read below goes
            // through safe calls and falls back to "—".
            val s = c.health.state.value.score(LogicalDay.today())
            val mood = OrbeWidgets.mood(c)

            val views = WidgetLook.views(context, R.layout.widget_scores)
            OrbeWidgets.scene(context, views, R.id.w_scene, Atmosphere.AUBE, 3, 2)
            // The lambda receives a light flag and draws the image for it, passing null scores
            // through unchanged.
            WidgetLook.image(context, views, R.id.w_trio) { light ->
                WidgetArt.trio(s?.sleep, s?.recovery, s?.effort, s?.effortTarget, mood, light = light)
            }
            views.setTextViewText(R.id.w_sleep, s?.sleep?.toString() ?: "—")
            // Recovery carries a percent sign, e.g. 72 becomes "72 %".
            views.setTextViewText(R.id.w_recovery, s?.recovery?.let { "$it %" } ?: "—")
            views.setTextViewText(R.id.w_effort, s?.effort?.toString() ?: "—")
            views.setTextViewText(
                R.id.w_target,
                when {
                    // The target range wins over the rest day, e.g. 40..60 gives "cible 40–60";
                    // with neither, the line is left empty.
                    s?.effortTarget != null -> "cible ${s.effortTarget.first}–${s.effortTarget.last}"
                    s?.restDay == true -> "jour de repos"
                    else -> ""
                }
            )
            // Tap → l'app.
            val intent = android.content.Intent(
                context, com.braretix.coachsante.MainActivity::class.java
            )
            views.setOnClickPendingIntent(
                R.id.w_root,
                android.app.PendingIntent.getActivity(
                    context, 9100, intent,
                    android.app.PendingIntent.FLAG_IMMUTABLE
                )
            )
            // One RemoteViews is pushed to every instance, so all placed copies show the same
            // content.
            manager.updateAppWidget(ids, views)
        }
    }
}
