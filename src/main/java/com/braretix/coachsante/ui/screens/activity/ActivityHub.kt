/*
 * Forwards the activity screen and weather sheet to their Orbe renderers; dayKind reads a day's
 * recorded workouts from HealthState, tests the missed case first, then days with no session and
 * no strength workout, and otherwise shows the strength look.
 */
package com.braretix.coachsante.ui.screens.activity

import androidx.compose.runtime.Composable
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.WorkoutCategory
import com.braretix.coachsante.scoring.WorkoutSummary
import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.strength.RoutineKind
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.strength.plannedOn
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.weather.WeatherCache
import java.time.LocalDate

/** « Activité » — le rendu vit dans [OrbeActivityScreen]. */
@Composable
fun ActivityScreen(container: AppContainer, nav: ActivityNav) =
    OrbeActivityScreen(container, nav)

/**
 * Apparence d'un jour du calendrier : manqué, musculation, cardio, autre activité,
 * séance prévue (aujourd'hui ou plus tard) ou repos.
 */
fun dayKind(
    d: LocalDate,
    today: LocalDate,
    state: HealthState,
    sessions: List<WorkoutSession>,
    routines: List<Routine>,
    missed: Boolean = false,
): DayKind {
    // A day absent from state gives an empty list, which is handled like a day with no workouts.
    val ws: List<WorkoutSummary> = state.day(d)?.workouts ?: emptyList()
    // Manqué : aucune séance enregistrée et seulement des activités « autres ».
    if (missed && sessions.isEmpty() && ws.all { it.category == WorkoutCategory.OTHER }) {
        // all is true on an empty list, so a missed day with nothing recorded also lands here.
        return DayKind(Lucide.X, CoachColors.alert, false, true)
    }
    if (sessions.isEmpty() && ws.none { it.category == WorkoutCategory.STRENGTH }) {
        if (ws.any { it.category == WorkoutCategory.CARDIO }) {
            return DayKind(Lucide.HeartPulse, CoachColors.alert, false)
        }
        if (ws.isNotEmpty()) {
            return DayKind(Lucide.Footprints, CoachColors.effortEnd, false)
        }
        // Plans only show from today onward, so a past day with no activity falls through to the
        // rest look.
        if (!d.isBefore(today) && routines.any { it.plannedOn(d) }) {
            // When several routines are planned that day, the first in list order picks the icon.
            val planned = routines.first { it.plannedOn(d) }
            return if (planned.kind == RoutineKind.CARDIO) DayKind(Lucide.HeartPulse, CoachColors.alert, true)
            else DayKind(Lucide.Dumbbell, CoachColors.effortStart, true)
        }
        return DayKind(Lucide.Moon, CoachColors.textTertiary, false)
    }
    // Reached when sessions exist or a workout is STRENGTH, so strength wins over cardio on a
    // mixed day.
    return DayKind(Lucide.Dumbbell, CoachColors.effortStart, false)
}

/** Fiche météo — le rendu vit dans [OrbeWeatherSheet]. */
@Composable
fun WeatherSheet(w: WeatherCache, selected: LocalDate, onDismiss: () -> Unit) =
    OrbeWeatherSheet(w, selected, onDismiss)
