/*
 * Builds the Activity tab as a single lazy page. It combines the active session, the routines
 * planned for today, the strength history and the health data of the last seven days. Sessions
 * that only carry a perceived effort for a watch workout are dropped from the history. In their
 * place the linked watch workout stays listed, and watch workouts already shown through a full
 * session are removed. Every row hands its target to a callback on nav.
 */
package com.braretix.coachsante.ui.screens.activity

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.strength.RoutineKind
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.strength.plannedOn
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OrbeSectionHeader
import com.braretix.coachsante.ui.theme.Lucide
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Weekday, day and abbreviated month, named in French.
 */
private val actDate = DateTimeFormatter.ofPattern("EEE d MMM", Locale.FRENCH)

/**
 * Onglet Activité : séance en cours, séances prévues du jour, charges, muscles, séances récentes
 * (de l'app et de Santé Connect), programmes et exercices.
 */
@Composable
fun OrbeActivityScreen(container: AppContainer, nav: ActivityNav) {
    // The repository, the flows and the health state are all read from the container. Lists start
    // empty until their flows emit.
    val repo = container.space.strength
    val today = LogicalDay.today()
    val zone = ZoneId.systemDefault()
    val active by repo.active.collectAsStateWithLifecycle()
    val routines by remember(container.space) { repo.observeRoutines() }.collectAsStateWithLifecycle(emptyList())
    val history by remember(container.space) { repo.observeHistory() }.collectAsStateWithLifecycle(emptyList())
    val health by container.health.state.collectAsStateWithLifecycle()
    // A routine counts for today only when it has not expired and its schedule includes today.
    val planned = routines.filter { !it.expired(today) && it.plannedOn(today) }
    // A session linked to a watch workout without exercises only holds its perceived effort: the
    // workout is listed in its place, with its duration.
    val effortOnly = { s: WorkoutSession -> s.linkedWorkout != null && s.exercises.isEmpty() }
    // Covers seven days, today back to six days ago. A day with no health data adds no workouts.
    val workouts = (0L..6L).flatMap { health.day(today.minusDays(it))?.workouts.orEmpty() }
        .filter { w -> history.none { it.linkedWorkout == w.id && !effortOnly(it) } }
    OrbePage(title = "Activité") {
        item { nav.insight(Modifier) }
        // Shown only while a session is in progress.
        active?.let { s ->
            item { OrbeRow("Séance en cours : ${s.name}", subtitle = "${s.doneSets} séries faites", icon = Lucide.play, chevron = true, highlight = true, onClick = nav.live) }
        }
        item { OrbeSectionHeader("Aujourd'hui") }
        if (planned.isEmpty()) item { OrbeRow("Rien de prévu", subtitle = "Repos, ou une séance libre", icon = Lucide.moon) }
        planned.forEach { r ->
            item("p" + r.id) {
                // Cardio routines show "Cardio" and a heart icon. Other routines show their
                // exercise count.
                OrbeRow(r.name, subtitle = if (r.kind == RoutineKind.CARDIO) "Cardio" else "${r.exercises.size} exercices",
                    icon = if (r.kind == RoutineKind.CARDIO) Lucide.heartPulse else Lucide.dumbbell, chevron = true, onClick = { nav.routine(r.id) })
            }
        }
        item { OrbeRow("Musculation", subtitle = "Routines, séance libre, historique", icon = Lucide.dumbbell, chevron = true, onClick = nav.strength) }
        item { OrbeSectionHeader("Charges") }
        item { OrbeRow("Charge cardio", icon = Lucide.heartPulse, chevron = true, onClick = { nav.detail("load_cardio", today) }) }
        item { OrbeRow("Charge musculaire", icon = Lucide.dumbbell, chevron = true, onClick = { nav.detail("load_muscle", today) }) }
        // The value is null when today has no health day or no step count.
        item { OrbeRow("Pas", value = health.day(today)?.steps?.toString(), icon = Lucide.footprints, chevron = true, onClick = { nav.detail("steps", today) }) }
        item { OrbeRow("Muscles", subtitle = "Fraîcheur de chaque groupe", icon = Lucide.personStanding, chevron = true, onClick = nav.muscles) }
        item { OrbeSectionHeader("Séances récentes") }
        // Up to five app sessions are listed, in the order the history flow gives them, after
        // effort-only sessions are removed.
        history.filterNot(effortOnly).take(5).forEach { s ->
            item("s" + s.id) {
                OrbeRow(s.name, subtitle = Instant.ofEpochMilli(s.startedAt).atZone(zone).format(actDate),
                    value = "${s.doneSets} séries", chevron = true, onClick = { nav.summary(s.id) })
            }
        }
        // Watch workouts are listed separately after the sessions, newest start first and capped
        // at five. The two lists are not merged into one timeline.
        workouts.sortedByDescending { it.start }.take(5).forEach { w ->
            item("w" + w.id) {
                OrbeRow(w.typeLabel, subtitle = Instant.ofEpochMilli(w.start).atZone(zone).format(actDate),
                    value = "${w.minutes} min", chevron = true, onClick = { nav.workout(w.id) })
            }
        }
        item { OrbeSectionHeader("Programmes et exercices") }
        // A null argument opens the programme screen with no particular programme selected.
        item { OrbeRow("Programmes", icon = Lucide.calendar, chevron = true, onClick = { nav.program(null) }) }
        item { OrbeRow("Mes exercices", icon = Lucide.listChecks, chevron = true, onClick = nav.exercises) }
        item { OrbeRow("Surcharge progressive", icon = Lucide.trendingUp, chevron = true, onClick = nav.overload) }
    }
}
