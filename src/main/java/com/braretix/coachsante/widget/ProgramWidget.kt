/*
 * Builds the "program of the day" widget. Any system update request is handed to
 * OrbeWidgets.updateAll. The suspending update reads today's health workouts and strength sessions
 * and turns what was done into ✓ rows. If nothing was done it falls back to today's planned
 * routines as ○ rows, then to a single rest line. It must run inside a coroutine because it waits
 * for the first emission of the strength history, and only the first three rows reach the layout.
 */
package com.braretix.coachsante.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.view.View
import com.braretix.coachsante.R
import com.braretix.coachsante.strength.RoutineKind
import com.braretix.coachsante.strength.SetState
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.Atmosphere
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.flow.first

/** ② Programme du jour — ce qui est fait, sinon le plan : musculation, cardio, repos. */
class ProgramWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = OrbeWidgets.updateAll(context)

    companion object {
        private val dateFmt = DateTimeFormatter.ofPattern("EEEE d MMM", Locale.FRENCH)

        suspend fun update(context: Context) {
            val ids = OrbeWidgets.ids(context, ProgramWidget::class.java)
            // With no placed instance it returns before any data is read.
            if (ids.isEmpty()) return
            val c = OrbeWidgets.container(context)
            val zone = ZoneId.systemDefault()
            val today = LocalDate.now()
            val state = c.health.state.value
            val history = c.space.strength.observeHistory().first()

            // A session counts for today when its start, converted in the system zone, has today's
            // local date, so a session begun at 23:30 yesterday is left out.
            val todaySessions = history.filter {
                Instant.ofEpochMilli(it.startedAt).atZone(zone).toLocalDate() == today
            }

            // ✓ lignes : ce qui est fait aujourd'hui.
            val rows = mutableListOf<String>()
            // Sessions tied to a health workout are keyed by that workout id so each workout row
            // can show an exercise count; if two sessions share one workout, associateBy keeps the
            // last.
            val linked = todaySessions.filter { it.linkedWorkout != null }.associateBy { it.linkedWorkout }
            val manual = todaySessions.filter { it.linkedWorkout == null }

            state.day(today)?.workouts.orEmpty().sortedBy { it.start }.forEach { w ->
                val size = linked[w.id]?.exercises?.size ?: 0
                val tag = if (size > 0) " · $size exercices" else ""
                rows += "✓  ${w.typeLabel} · ${F.time(w.start)} · ${F.hm(w.minutes)}$tag"
            }
            manual.forEach { s ->
                val name = if (s.name.isBlank()) "Musculation" else s.name
                // Only sets whose state is DONE are counted, so skipped or pending sets do not
                // inflate the total.
                rows += "✓  $name · ${F.time(s.startedAt)} · ${s.allSets.count { it.second.state == SetState.DONE }} séries"
            }

            // Si rien de fait : le plan du jour (pas que de la muscu).
            if (rows.isEmpty()) {
                val routines = c.space.strength.routines()
                for (r in todayRoutines(routines)) {
                    // A cardio routine without planned minutes shows 45, e.g. "cardio 45 min";
                    // other kinds show their exercise count.
                    val line = if (r.kind == RoutineKind.CARDIO)
                        "cardio ${r.plannedMinutes ?: 45} min"
                    else "${r.exercises.size} exercices"
                    rows += "○  ${r.name} · $line"
                }
            }
            // Reached only when there are no done rows and no planned routines.
            if (rows.isEmpty()) rows += "Jour de repos · récupère bien"

            val views = WidgetLook.views(context, R.layout.widget_program)
            OrbeWidgets.scene(context, views, R.id.wp_scene, Atmosphere.JOUR, 3, 2)
            views.setTextViewText(
                R.id.wp_date, dateFmt.format(today).replaceFirstChar { it.uppercase() }
            )
            // Rows past the third are dropped, and missing rows hide their view: with two rows,
            // wp_row3 becomes GONE. Text is always reset so reused views never keep stale text.
            listOf(R.id.wp_row1, R.id.wp_row2, R.id.wp_row3).forEachIndexed { i, id ->
                val text = rows.getOrNull(i)
                views.setViewVisibility(id, if (text == null) View.GONE else View.VISIBLE)
                views.setTextViewText(id, text ?: "")
            }
            views.setOnClickPendingIntent(R.id.wp_root, OrbeWidgets.open(context, "activity", 9230))
            AppWidgetManager.getInstance(context).updateAppWidget(ids, views)
        }
    }
}
