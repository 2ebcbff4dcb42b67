package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.strength.ProgramPlan
import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.strength.RoutineKind
import com.braretix.coachsante.strength.SportProgram
import com.braretix.coachsante.ui.orbe.OrbeSheet
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.ranges.coerceIn

private val dayNames = listOf("Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche")
private val shortDate: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRENCH)

fun routineLine(r: Routine): String {
    // Days are 1-based from Monday, so a value outside 1..7 throws. [3, 1] gives "lun, mer"; an
    // empty list falls back to "sans jour fixe".
    val days = r.days.sorted().joinToString(", ") { dayNames[it - 1].take(3).lowercase() }.ifBlank { "sans jour fixe" }
    val what = if (r.kind == RoutineKind.STRENGTH) {
        val series = r.exercises.sumOf { it.sets.size }
        "${r.exercises.size} exercice${if (r.exercises.size > 1) "s" else ""} · $series séries"
    } else r.plannedMinutes?.let { "$it min" } ?: "cardio"
    return "$days · $what"
}

// ────────────────────────── Organiser les programmes ──────────────────────────

/** Feuille pour organiser les programmes : alternance éventuelle, ordre, période et fréquence. */
@Composable
private fun OrganiseSheet(live: List<SportProgram>, plan: ProgramPlan, onDismiss: () -> Unit, onSave: (ProgramPlan) -> Unit) {
    // Alterner les programmes (optionnel).
    val alternate = remember { mutableStateOf(plan.rotation.size >= 2) }
    // Ids of programs no longer live are dropped, so the edited order can differ from
    // plan.rotation even before any change.
    val order = remember { mutableStateListOf<String>().also { it.addAll(plan.rotation.filter { id -> live.any { it.id == id } }) } }
    val period = remember { mutableStateOf(plan.period) }
    // A stored value outside 1..4 is clamped, so 6 shows as 4.
    val every = remember { mutableStateOf(plan.every.coerceIn(1, 4)) }
    // Alternating needs at least two programs in the order; with alternation off, saving is always
    // allowed.
    val saveEnabled = !alternate.value || order.size >= 2
    val save = remember(onSave, plan) {
        {
            // À l'alternance, on conserve le point de départ si l'ordre n'a pas bougé (sinon c'en est un nouveau).
            val anchor = if (plan.rotation == order.toList() && plan.anchor != null) plan.anchor else LocalDate.now().toString()
            val newPlan = if (alternate.value) plan.copy(rotation = order.toList(), period = period.value, every = every.value, anchor = anchor)
                          else plan.copy(rotation = emptyList())
            onSave(newPlan)
        }
    }
    OrbeSheet(onDismiss, "Organisation des programmes", primaryLabel = "Enregistrer", onPrimary = save, primaryEnabled = saveEnabled) {
        // ── Répartition par jour ──
        Text("Choisis tes jours d'entraînement", style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text("Réglez combien de jours par semaine vous vous entraînez et quels jours précis vous voulez bouger. Chaque jour de la grille vous indique son programme du moment ; si plusieurs sont proposés, un sélecteur apparaît au tableau de bord.",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(4.dp))
        PlanCalendar(live = live, alternate = alternate.value, order = order,
            period = period.value, every = every.value, embedded = true)
        if (live.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            }
        // ── Alternance des programmes ──
        if (live.size > 1) {
            Spacer(Modifier.height(4.dp)); HorizontalDivider(); Spacer(Modifier.height(4.dp))
            Text("Alterner les programmes", style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
