/*
 * Builds the goals UI from stored goals, health state and journal answers. Classic goals get their
 * icon and hint from their kind, while custom goals derive them from their metric, journal link,
 * comparison rule and cadence. `evaluate` feeds one per-day lookup into `GoalEval` to get weekly
 * results and a streak. The remembered composables turn the goal store, health state and recent
 * journal entries into lifecycle-aware state, and `WeekBars` draws weekly rates as columns. The
 * two screen entry points only forward to the `Orbe` composables.
 */
package com.braretix.coachsante.ui.screens.goals

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.goals.CustomGoal
import com.braretix.coachsante.goals.Goal
import com.braretix.coachsante.goals.GoalCadence
import com.braretix.coachsante.goals.GoalData
import com.braretix.coachsante.goals.GoalEval
import com.braretix.coachsante.goals.GoalKind
import com.braretix.coachsante.goals.GoalMetric
import com.braretix.coachsante.goals.GoalStore
import com.braretix.coachsante.goals.GoalWeek
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.theme.Lucide

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * French prompt asking the assistant to review the user's data and goals, ask one or two
 * questions, then propose and create a measurable goal once the user agrees.
 */
const val GOAL_WITH_HALYN = "Aide-moi à créer un objectif. Regarde d'abord mes données et mes objectifs actuels, pose-moi une ou deux questions sur ce que je veux améliorer, puis propose-moi un objectif précis et mesurable (avec la raison), et crée-le quand je suis d'accord."

/**
 * Short French day-and-month pattern used by `weekLabel`.
 */
private val weekFmt = DateTimeFormatter.ofPattern("d MMM", Locale.FRENCH)

/** Icône d'un type d'objectif (classique). */
fun goalIcon(k: GoalKind): ImageVector = when (k) {
    GoalKind.BEDTIME_BEFORE -> Lucide.moon
    GoalKind.SLEEP_BANK -> Lucide.bedDouble
    GoalKind.SESSIONS_PER_WEEK -> Lucide.dumbbell
    GoalKind.STEPS_PER_DAY -> Lucide.footprints
    GoalKind.HRV_UP -> Lucide.heartPulse
    GoalKind.BEDTIME_REGULARITY -> Lucide.clock
    GoalKind.CUSTOM -> Lucide.target
}

/** Famille par défaut d'un objectif custom d'après sa métrique (hors journal). */
fun customFamily(g: Goal): GoalKind? {
    // Goals without custom data and journal-based goals have no metric family.
    val c = g.custom ?: return null
    if (c.journalId != null) return null
    // Unknown metrics give null. Sleep metrics map to `SLEEP_BANK` and recovery, HRV and resting
    // heart rate map to `HRV_UP`. Any other known metric falls back to `STEPS_PER_DAY`.
    return when (GoalMetric.of(c.metric)) {
        null -> null
        GoalMetric.SLEEP_MIN, GoalMetric.SLEEP_SCORE, GoalMetric.BEDTIME, GoalMetric.WAKE -> GoalKind.SLEEP_BANK
        GoalMetric.RECOVERY, GoalMetric.HRV, GoalMetric.RESTING_HR -> GoalKind.HRV_UP
        else -> GoalKind.STEPS_PER_DAY
    }
}

/** Icône d'un objectif (passe par la famille des objectifs custom). */
fun goalIcon(g: Goal): ImageVector {
    if (g.kind != GoalKind.CUSTOM) return goalIcon(g.kind)
    // A custom goal missing its custom data gets the target icon, and journal goals get the
    // notebook icon. An unknown metric also ends on the target icon.
    val c = g.custom ?: return Lucide.target
    if (c.journalId != null) return Lucide.notebookPen
    return customFamily(g)?.let { goalIcon(it) } ?: Lucide.target
}

/** Définition claire de ce que mesure un type d'objectif classique. */
fun goalHint(k: GoalKind): String = when (k) {
    GoalKind.BEDTIME_BEFORE -> "Endormissement avant l'heure choisie (nuit rattachée au réveil)."
    GoalKind.SLEEP_BANK -> "Banque de sommeil du matin au-dessus du seuil : ton besoin est couvert."
    GoalKind.SESSIONS_PER_WEEK -> "Séances de 10 min et plus enregistrées par la montre, du lundi au dimanche."
    GoalKind.STEPS_PER_DAY -> "Pas comptés sur la journée."
    GoalKind.HRV_UP -> "VFC moyenne de la semaine au moins égale à celle des 4 semaines d'avant."
    GoalKind.BEDTIME_REGULARITY -> "Endormissement proche de ton heure habituelle (médiane des 14 nuits d'avant)."
    GoalKind.CUSTOM -> "Objectif créé avec Halyn."
}

/** Définition lisible (règle + rythme) d'un objectif, classique ou personnalisé. */
fun goalHint(g: Goal): String {
    // The subject is the journal label when there is one, then the metric's label, then the raw
    // metric string.
    val c = g.custom ?: return goalHint(g.kind)
    val objet = c.journalLabel?.let { "« $it » dans le journal" }
        ?: (GoalMetric.of(c.metric)?.label ?: c.metric)
    // Only "au_plus", "oui" and "non" are matched, so any other op, unknown ones included, reads
    // as "au moins".
    val regle = when (c.op) {
        "au_plus" -> "au plus ${targetText(c)}"
        "oui" -> "réponse oui"
        "non" -> "réponse non"
        else -> "au moins ${targetText(c)}"
    }
    // Only `DAILY` is described per day, and every other cadence is described as a
    // Monday-to-Sunday week.
    val rythme = when (c.cadence) {
        GoalCadence.DAILY -> "chaque jour (semaine réussie à 5 jours sur 7)"
        else -> "sur la semaine, du lundi au dimanche"
    }
    return "$objet : $regle, $rythme."
}

private fun targetText(c: CustomGoal): String {
    val m = GoalMetric.of(c.metric)
    return when {
        // For journal goals the target is a day count truncated by `toInt`, so 1.0 gives "1 jour"
        // and 3.0 gives "3 jours".
        c.journalId != null -> "${c.target.toInt()} jour${if (c.target > 1) "s" else ""}"
        m == GoalMetric.BEDTIME || m == GoalMetric.WAKE -> GoalKind.clock(c.target.toInt())
        // The target is in minutes, so 455 gives "7 h 35".
        m == GoalMetric.SLEEP_MIN -> {
            val t = c.target.toInt()
            "${t / 60} h ${"%02d".format(t % 60)}"
        }
        else -> {
            val v = F.n0(c.target)
            val unit = m?.unit
            // The unit is appended only when it is non-empty and does not contain "depuis".
            val u = if (!unit.isNullOrEmpty() && !unit.contains("depuis")) " $unit" else ""
            "$v$u"
        }
    }
}

/**
 * The weeks and the streak read days through the same lookup over health state and journal
 * answers. `n` sets how many weeks `GoalEval.weeks` returns.
 */
fun evaluate(
    g: Goal,
    state: HealthState,
    today: LocalDate,
    n: Int = 8,
    journal: Map<String, Map<String, Int>> = emptyMap(),
): GoalView = GoalView(
    g,
    GoalEval.weeks(g, today, { GoalData.day(state, it, journal) }, n),
    GoalEval.streak(g, today, { GoalData.day(state, it, journal) }),
)

/** États partagés des objectifs : liste, santé, stockage. */
@Composable
fun rememberGoalsData(container: AppContainer): Triple<List<Goal>?, HealthState, GoalStore> {
    // The store is rebuilt only when `container.space` changes.
    val store = remember(container.space) { GoalStore(container.db) }
    // The list starts as null before the first emission, which keeps "not loaded yet" apart from
    // an empty list.
    val list by remember(store) { store.observe() }.collectAsStateWithLifecycle(null)
    val state by container.health.state.collectAsStateWithLifecycle()
    return Triple(list, state, store)
}

/** Réponses au journal des 13 dernières semaines, par date, pour l'évaluation. */
@Composable
fun rememberGoalJournal(container: AppContainer): Map<String, Map<String, Int>> {
    // The start date is computed once and kept across recompositions.
    val from = remember { LocalDate.now().minusWeeks(13) }
    val entries by remember(container.space) { container.space.journal.observeEntries(from) }
        .collectAsStateWithLifecycle(emptyList())
    // Answers are regrouped by date only when the entry list changes.
    return remember(entries) { GoalData.journalByDate(entries) }
}

/**
 * A week starting on 3 March gives "Sem. du 3 mars".
 */
fun weekLabel(m: LocalDate): String = "Sem. du ${weekFmt.format(m)}"

/** Écran objectifs. */
@Composable
fun GoalsScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
    onAskHalyn: (String) -> Unit = {},
    onAlarm: () -> Unit = {},
) = GoalsOrbe(container, onBack, onOpen, onAskHalyn, onAlarm)

/** Colonnes des semaines : la barre de la semaine en cours non réussie reste visible, teintée. */
@Composable
fun WeekBars(
    weeks: List<GoalWeek>,
    okColor: Color,
    otherColor: Color,
    modifier: Modifier = Modifier,
    gap: Dp = 6.dp,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Bottom) {
        weeks.forEach { w ->
            val h = (w.rate ?: 0.0).toFloat().coerceIn(0.06f, 1f)
            // Branch order matters. A successful week uses `okColor` even when it is current, and
            // an unsuccessful current week gets a faded `okColor`. Every other week, including one
            // whose `ok` is null, uses `otherColor`.
            val color = when {
                w.ok == true -> okColor
                w.current -> okColor.copy(alpha = 0.45f)
                else -> otherColor
            }
            // Each column takes an equal share of the width, and its bar is anchored to the
            // bottom.
            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.BottomCenter) {
                Box(
                    Modifier.fillMaxWidth().fillMaxHeight(h).background(color, RoundedCornerShape(4.dp))
                )
            }
        }
    }
}

/** Écran de détail d'un objectif. */
@Composable
fun GoalDetailScreen(
    container: AppContainer,
    id: String,
    onBack: () -> Unit,
) = GoalDetailOrbe(container, id, onBack)
