/*
 * Shares accent colors and a load-status color map across the activity screens, forwards two
 * composables unchanged to their Orbe renderers, and turns a recovery value f into a filter kind
 * and a text label using the same 0.4 and 0.75 cut-offs.
 */
package com.braretix.coachsante.ui.screens.activity

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.MuscleStats
import com.braretix.coachsante.ui.orbe.O
import java.time.LocalDate

// Amber and orange accents.
val amber = O.accent(0xFFF5A623)
val orange = O.accent(0xFFFF6B2C)
/**
 * LOW reuses the same accent value as amber; calling get with a status not listed here returns
 * null.
 */
val loadColors: Map<MuscleStats.LoadStatus, Color> = mapOf(
    MuscleStats.LoadStatus.LOW to O.accent(0xFFF5A623),
    MuscleStats.LoadStatus.OPTIMAL to O.accent(0xFF2AA9E0),
    MuscleStats.LoadStatus.MAINTAIN to O.accent(0xFFA78BFA),
    MuscleStats.LoadStatus.PRODUCTIVE to O.accent(0xFF4CC24A),
    MuscleStats.LoadStatus.OVER to O.accent(0xFFE8457A),
    MuscleStats.LoadStatus.CALIBRATING to O.gray(0xFF8E9099),
)

/** Wrapper métrique — le rendu vit dans [OrbeMetricDetailScreen]. */
@Composable
fun MetricDetailScreen(container: AppContainer, key: String, date: LocalDate, onBack: () -> Unit, onNudge: (String, String) -> Unit) =
    OrbeMetricDetailScreen(container, key, date, onBack, onNudge)

// ── Palette « orbe » ──────────────────────────────────────────────────────────
val blue: Color get() = O.accent(0xFF8FA8FF)

/**
 * cal only matters at 0.75 and above: f = 0.5 gives MID either way, while f = 0.8 gives CAL if cal
 * is true and OK otherwise.
 */
fun freshKind(f: Float, cal: Boolean): FreshFilter =
    if (f < 0.4f) FreshFilter.LOW else if (f < 0.75f) FreshFilter.MID else if (cal) FreshFilter.CAL else FreshFilter.OK

/** Étiquette textuelle de l'état de récupération, jamais un pourcentage. */
fun freshLabel(f: Float): String = when {
    // The boundaries match freshKind, so exactly 0.75 reads as recovered and exactly 0.4 as
    // fatigue.
    f >= 0.75f -> "Récupéré(e)"
    f >= 0.4f -> "Fatigue"
    else -> "Épuisé(e)"
}

/** Écran des groupes musculaires — le rendu vit dans [OrbeMuscleGroupsScreen]. */
@Composable
fun MuscleGroupsScreen(container: AppContainer, onBack: () -> Unit, onLoad: () -> Unit,
                       onNudge: (String, String) -> Unit) =
    OrbeMuscleGroupsScreen(container, onBack, onLoad, onNudge)
