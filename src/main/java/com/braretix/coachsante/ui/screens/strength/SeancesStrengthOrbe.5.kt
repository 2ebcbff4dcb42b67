package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.ExerciseStat
import com.braretix.coachsante.strength.ExerciseStats
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.orbe.OrbePage

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

private val oShortFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRENCH)

private fun oAgo(at: Long): String {
    // Counts calendar days in the device time zone, not 24-hour spans, so a session late yesterday
    // reads "hier" even a few hours later.
    val days = ChronoUnit.DAYS.between(
        Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate(),
        LocalDate.now(ZoneId.systemDefault()),
    )
    return when {
        // Zero or negative covers timestamps later than today, such as those from clock skew, so
        // they never print a negative count.
        days <= 0 -> "aujourd'hui"
        days == 1L -> "hier"
        days < 7 -> "il y a $days j"
        // Whole weeks, rounded down: 13 days gives "il y a 1 sem.", 59 days gives "il y a 8 sem.";
        // from 60 days on, the full date is shown.
        days < 60 -> "il y a ${days / 7} sem."
        else -> "le ${oShortFmt.format(Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()))}"
    }
}

/* === 8b. MES EXERCICES === */

private enum class OExSort { RECENT, FREQUENT, HEAVY, NAME }

/**
 * "Mes exercices" : la bibliothèque de ce que tu as fait, dérivée de l'historique (pas de saisie
 * manuelle). Recherche, tri, et au tap un détail par exercice.
 */
@Composable
fun MyExercisesOrbe(container: AppContainer, onBack: () -> Unit) {
    // Keyed on the space, so switching space subscribes to that space's history.
    val history by remember(container.space) { container.space.strength.observeHistory() }
        .collectAsStateWithLifecycle(emptyList<WorkoutSession>())
    val stats = remember(history) { ExerciseStats.compute(history) }
    var query by rememberSaveable { mutableStateOf("") }
    var sort by rememberSaveable { mutableStateOf(OExSort.RECENT) }
    // Plain remember, so an open sheet is not restored after the activity is recreated.
    var open by remember { mutableStateOf<ExerciseStat?>(null) }

    // A blank query keeps every exercise; otherwise the trimmed query is matched
    // case-insensitively anywhere in the name.
    val shown = stats.filter { query.isBlank() || it.name.contains(query.trim(), ignoreCase = true) }
        .let { list ->
            when (sort) {
                OExSort.RECENT -> list.sortedByDescending { it.lastAt }
                // Ties on session count fall back to total set count.
                OExSort.FREQUENT -> list.sortedWith(compareByDescending<ExerciseStat> { it.sessions }.thenByDescending { it.sets })
                // Exercises without a best load rank as 0 kg.
                OExSort.HEAVY -> list.sortedByDescending { it.bestKg ?: 0.0 }
                // Lowercasing makes "Squat" and "squat" sort together; accented letters still
                // follow character-code order.
                OExSort.NAME -> list.sortedBy { it.name.lowercase(Locale.FRENCH) }
            }
        }

    if (open != null) {
        val s = open!!
        OrbeProgressionSheet(container, s.exerciseId, s.name, onClose = { open = null })
    }

    OrbePage(
        atmosphere = Atmosphere.BRAISE,
        orbSize = 280.dp,
        itemSpacing = 10.dp,
        header = {
            OrbeDetailHeader(
                title = "Mes exercices",
                onBack = onBack,
                subtitle = "${stats.size} exercice${if (stats.size > 1) "s" else ""} · ${stats.sumOf { it.sets }} séries enregistrées",
            )
        },
    ) {
        if (stats.isEmpty()) {
            item {
                OrbeCaption(text = "Aucun exercice encore enregistré — termine tes premières séances.")
                Spacer(Modifier.height(12.dp))
            }
            // This returns from the list builder only, so search and sort controls are never shown
            // when there is no history.
            return@OrbePage
        }
        item { OrbeEyebrow("recherche") }
        item {
            OrbeTextField(
                label = "Rechercher",
                textFieldValue = query,
                singleLine = true,
                onTextFieldChange = { query = it.text },
            )
        }
        item { Spacer(Modifier.height(6.dp)); OrbeEyebrow("tri") }
        item {
            OrbeChipSwitcher(
                chips = listOf("Récents" to OExSort.RECENT, "Fréquents" to OExSort.FREQUENT, "Lourds" to OExSort.HEAVY, "A-Z" to OExSort.NAME),
                selected = sort,
                onSelected = { sort = it },
            )
        }
        item { Spacer(Modifier.height(6.dp)); OrbeEyebrow("exercices · tap = détail") }
        if (shown.isEmpty()) {
            item { Text(if (query.isBlank()) "Rien à afficher." else "Aucun exercice pour « ${query.trim()} ».", color = TeraTheme.colors.textSecondary) }
        } else {
            shown.forEach { st ->
                item {
                    OrbeCard(
                        hero = true,
                        spineTone = PlanTone.STRENGTH,
                        onClick = { open = st },
                        onClickLabel = "Détail ${st.name}",
                    ) {
                        OrbeCardRow(
                            title = st.name,
                            value = st.bestKg?.let { fmtKg(it) } ?: "—",
                            unit = if (st.bestKg != null) "meilleure charge" else "charge libre",
                            pills = listOf(
                                "${st.sessions} séance${if (st.sessions > 1) "s" else ""}" to PlanTone.STRENGTH,
                                "${st.sets} série${if (st.sets > 1) "s" else ""}" to PlanTone.STRENGTH,
                                oAgo(st.lastAt) to null,
                            ),
                            animateNumber = false,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                }
            }
        }
    }
}
