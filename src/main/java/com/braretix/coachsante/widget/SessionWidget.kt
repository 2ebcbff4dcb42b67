package com.braretix.coachsante.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import com.braretix.coachsante.R
import com.braretix.coachsante.strength.RoutineKind
import com.braretix.coachsante.ui.components.Atmosphere

/**
 * « Séance du jour ». Quatre visages selon le contexte :
 *  - une séance de renfo est en cours → « Reprendre », ouvre sur la séance ;
 *  - un renfo est prévu aujourd'hui → ouvre le démarrage de ce plan ;
 *  - un cardio est prévu → « Voir l'activité » ;
 *  - rien de prévu → « Séance libre » : on lance une séance vide et on ajoute ses
 *    exercices au fil de l'eau.
 */
class SessionWidget : AppWidgetProvider() {
    /**
     * Every widget refresh goes through OrbeWidgets.updateAll, so this one is redrawn along with
     * the others.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = OrbeWidgets.updateAll(context)

    companion object {
        suspend fun update(context: Context) {
            val ids = OrbeWidgets.ids(context, SessionWidget::class.java)
            if (ids.isEmpty()) return
            val strength = OrbeWidgets.container(context).space.strength
            val active = strength.active.value
            val week = todayRoutines(strength.routines())
            // A strength routine with no exercises is skipped, so an empty plan falls through to
            // cardio or the free session.
            val plan = week.firstOrNull { it.kind == RoutineKind.STRENGTH && it.exercises.isNotEmpty() }
            val cardio = week.firstOrNull { it.kind == RoutineKind.CARDIO }

            val v = WidgetLook.views(context, R.layout.widget_session)
            OrbeWidgets.scene(context, v, R.id.wx_scene, Atmosphere.BRAISE, 3, 2)

            // Order matters: a session in progress wins over today's plan, a strength plan over
            // cardio, and the free session is only the fallback.
            when {
                active != null -> {
                    v.setTextViewText(R.id.wx_name, active.name.ifBlank { "Séance en cours" })
                    // Plural only above one, so 0 and 1 read "série faite" and 2 reads "séries
                    // faites".
                    val unit = if (active.doneSets > 1) "s" else ""
                    v.setTextViewText(R.id.wx_line, "${active.doneSets} série$unit faite$unit · en cours")
                    v.setTextViewText(R.id.wx_button, "Reprendre")
                    // Each target keeps its own request code, 9220 to 9223, one per branch.
                    v.setOnClickPendingIntent(R.id.wx_root, OrbeWidgets.open(context, "session", 9220))
                }
                plan != null -> {
                    // Un renfo est prévu aujourd'hui : on part de lui.
                    v.setTextViewText(R.id.wx_name, plan.name)
                    val sets = plan.exercises.sumOf { it.sets.size }
                    v.setTextViewText(
                        R.id.wx_line,
                        "${plan.exercises.size} exercices · $sets séries",
                    )
                    v.setTextViewText(R.id.wx_button, "▶  Démarrer")
                    v.setOnClickPendingIntent(
                        R.id.wx_root,
                        OrbeWidgets.open(context, "start-session/${plan.id}", 9221),
                    )
                }
                cardio != null -> {
                    v.setTextViewText(R.id.wx_name, cardio.name)
                    // With no planned duration the line shows 45 minutes.
                    v.setTextViewText(R.id.wx_line, "Cardio · ${cardio.plannedMinutes ?: 45} min prévues")
                    v.setTextViewText(R.id.wx_button, "Voir l'activité")
                    v.setOnClickPendingIntent(R.id.wx_root, OrbeWidgets.open(context, "activity", 9222))
                }
                else -> {
                    // Rien de prévu : on propose de lancer une séance vide et d'y ajouter
                    // ses exercices au fil de l'eau.
                    v.setTextViewText(R.id.wx_name, "Pas de séance prévue")
                    v.setTextViewText(R.id.wx_line, "Lance une séance libre et ajoute tes exercices au fil de l'eau")
                    v.setTextViewText(R.id.wx_button, "▶  Séance libre")
                    v.setOnClickPendingIntent(
                        R.id.wx_root,
                        OrbeWidgets.open(context, "start-session/free", 9223),
                    )
                }
            }
            // Clears any handler on the button, so the root intent set above is the only tap
            // target.
            v.setOnClickPendingIntent(R.id.wx_button, null)
            AppWidgetManager.getInstance(context).updateAppWidget(ids, v)
        }
    }
}
