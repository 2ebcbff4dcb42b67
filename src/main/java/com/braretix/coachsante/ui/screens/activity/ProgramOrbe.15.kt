/*
 * Shows a sheet for choosing between manual program selection and an automatic rotation circuit,
 * and when rotation is chosen, the circuit order and its pace. Starting values are read once, on
 * first composition, from SharedPreferences and ProgramRotation into remembered state. The chips
 * and rows then edit only that local state. deleteProgram runs the removal of a program and its
 * sessions in a coroutine on the given scope and closes the delete confirmation at once.
 */
package com.braretix.coachsante.ui.screens.activity

// Left out of the build: a second OrganiseSheet built on a ProgramRotation store (circuit kept in SharedPreferences)
// that the tree does not hold; ProgramOrbe.kt keeps the OrganiseSheet built on ProgramPlan / ProgramStore.savePlan.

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
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.braretix.coachsante.strength.RotationPeriod
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Ink
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.strength.ProgramSchedule
import com.braretix.coachsante.strength.ProgramStatus
import com.braretix.coachsante.strength.ProgramStore
import com.braretix.coachsante.strength.SkippedSessions
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.OrbePage
import java.time.ZoneId
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.theme.Lucide
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OrbeSays
import kotlinx.coroutines.CoroutineScope
import com.braretix.coachsante.strength.StrengthRepository
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.TextButton
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.strength.Attendance
import com.braretix.coachsante.strength.Programs
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.scoring.StatusTimeline
import com.braretix.coachsante.strength.MissedSessions
import com.braretix.coachsante.strength.ProgramUse
import com.braretix.coachsante.ui.orbe.OrbeButton
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.ui.text.style.TextOverflow
import com.braretix.coachsante.scoring.WorkoutSummary
import java.time.DayOfWeek
import kotlin.collections.getOrNull
import kotlin.text.substringAfter
import androidx.compose.material3.OutlinedButton
import com.braretix.coachsante.ui.components.OrbeDatePickerSheet
import com.braretix.coachsante.ui.orbe.OrbeCard
import com.braretix.coachsante.ui.orbe.OrbeChipRow
import com.braretix.coachsante.ui.orbe.Pad
import com.braretix.coachsante.ui.orbe.Sp
import java.time.temporal.TemporalAdjusters

/**
 * Choisis ce que tu veux pratiquer. Le mode « Choix manuel » (défaut) : chaque programme a son
 * interrupteur « en cours » dans la liste — allume ceux que tu suis, éteins les autres.
 * Le mode « Alternance » règle un circuit de programmes en rotation automatique.
 */
@Composable
private fun OrganiseSheet(
    ctx: Context,
    live: List<SportProgram>,
    onDone: () -> Unit,
) {
    // remember reads the private "coachsante_prefs" file once per sheet, and recompositions reuse
    // the same handle.
    val saved = remember { ctx.getSharedPreferences("coachsante_prefs", Context.MODE_PRIVATE) }
    // The saved circuit is read once. If it is empty, order below falls back to every live
    // program.
    val existing = remember { com.braretix.coachsante.strength.ProgramRotation.loadCircuit(ctx) }
    // The saved rotation period is read once and only seeds the period state further down.
    val existingPeriod = remember {
        com.braretix.coachsante.strength.ProgramRotation.getPeriod(ctx)
    }
    // Par défaut on part du circuit enregistré, sinon de tous les programmes —
    // l'utilisateur n'a qu'à cocher/décocher ce qu'il pratique vraiment.
    val alternate = remember { mutableStateOf(saved.getBoolean("planner_alternate", false)) }
    // order holds program ids in circuit order, and an id's index + 1 is the number on its badge.
    // Example: with live programs A, B, C and no saved circuit, order starts as [A, B, C] and the
    // badges read 1, 2, 3. Because it is a snapshot state list, each add or remove recomposes the
    // numbers.
    val order = remember { mutableStateListOf<String>().also { it.addAll(existing.ifEmpty { live.map { p -> p.id } }) } }
    // Rythme de rotation : 1 = chaque période, n = toutes les n périodes.
    val period = remember { mutableStateOf(existingPeriod) }
    // every is the rotation step: 1 switches programs each period, and n switches every n periods.
    // The chips below offer only 1 to 4, so a stored value outside that range leaves no chip lit.
    val every = remember { mutableStateOf(com.braretix.coachsante.strength.ProgramRotation.getEvery(ctx)) }

    // Closing the sheet only calls onDone.
    com.braretix.coachsante.ui.orbe.OrbeSheet(onClose = onDone) {
        // Mode (toggle pill row) : choix manuel vs alternance auto.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The two mode chips share the single alternate flag, so exactly one of them is lit.
            // The flag starts from "planner_alternate", which defaults to false (manual).
            com.braretix.coachsante.ui.orbe.OrbeChip(
                label = "Choix manuel",
                onClick = { alternate.value = false },
                selected = !alternate.value,
            )
            com.braretix.coachsante.ui.orbe.OrbeChip(
                label = "Alternance",
                onClick = { alternate.value = true },
                selected = alternate.value,
            )
        }
        // In manual mode the sheet shows only this explanation, and the circuit rows and pace
        // controls are composed only in rotation mode.
        if (!alternate.value) {
            Text(
                "Chaque programme a son interrupteur « en cours » dans la liste : allume ceux que tu suis en ce moment, éteins les autres.",
                style = OType.caption.copy(color = O.text2),
            )
        } else {
            Text(
                "Touche les programmes dans l'ordre où ils se succèdent (au moins deux). Le premier commence cette semaine.",
                style = OType.caption.copy(color = O.text2),
            )
            // Rows follow the order of live, not the circuit order, so the circuit position is
            // shown only by the badge number.
            for (p in live) {
                // indexOf returns -1 for a program not in the circuit, which makes selected false.
                val pos = order.indexOf(p.id)
                val selected = pos >= 0
                val shape = RoundedCornerShape(16.dp)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(shape)
                        .background(Ink.field)
                        .border(1.dp, if (selected) O.effortSoft else O.w(0x1AFFFFFF), shape)
                        .coachClickable {
                            // Removing at pos shifts every later id down by one, and adding
                            // appends to the end. Example: order [A, B, C]. Tapping A gives [B, C]
                            // with B now 1, and tapping A again gives [B, C, A] with A now 3. pos
                            // is the index from the composition that drew the row, and the list
                            // change then recomposes the row with the new value.
                            if (selected) order.removeAt(pos) else order.add(p.id)
                        }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A selected program gets a filled circle with its 1-based position. An
                    // unselected one gets an empty track-coloured circle.
                    Box(
                        modifier = Modifier.size(26.dp).clip(RoundedCornerShape(50))
                            .background(if (selected) O.effortSoft else O.track),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (selected) {
                            Text(
                                "${pos + 1}",
                                style = OType.small.copy(color = O.onAccent(0xFF140F18), fontWeight = FontWeight.Bold),
                            )
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    Text(p.name, style = OType.bodyStrong, modifier = Modifier.weight(1f))
                }
            }
            // The pace section (label, period chips and step chips) appears only in rotation mode.
            Text(
                "Rythme",
                style = OType.small.copy(color = O.text2, fontWeight = FontWeight.SemiBold),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Week and month chips both write period, so exactly one is lit for either value.
                com.braretix.coachsante.ui.orbe.OrbeChip(
                    label = "Semaine",
                    onClick = { period.value = RotationPeriod.WEEK },
                    selected = period.value == RotationPeriod.WEEK,
                )
                com.braretix.coachsante.ui.orbe.OrbeChip(
                    label = "Mois",
                    onClick = { period.value = RotationPeriod.MONTH },
                    selected = period.value == RotationPeriod.MONTH,
                )
            }
            // unit appears only in the label for n = 1, and the other labels read "Tous les n"
            // without repeating it.
            val unit = if (period.value == RotationPeriod.WEEK) "semaine" else "mois"
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Four step chips. Example: with MONTH, n = 1 reads "Chaque mois" and n = 3 reads
                // "Tous les 3", and tapping it sets every to 3.
                for (n in 1..4) {
                    com.braretix.coachsante.ui.orbe.OrbeChip(
                        label = if (n == 1) "Chaque $unit" else "Tous les $n",
                        onClick = { every.value = n },
                        selected = every.value == n,
                    )
                }
            }
        }
    }
}


// Also left out: a deleteProgram helper that removes the program's sessions through a StrengthRepository.deleteProgramSessions
// the tree does not hold (sessions carry no program id, and ProgramOrbe.kt's delete keeps them, as its sheet promises).

/** Deletes the program, then closes the delete confirmation. */
private fun deleteProgram(
    scope: CoroutineScope,
    store: ProgramStore,
    p: SportProgram,
    repo: StrengthRepository,
    selectedId: MutableState<String?>,
    confirmDelete: MutableState<Boolean>,
) {
    // Inside the coroutine the steps run in sequence: the program is removed from the store, then
    // its sessions are removed, and only then is the selection cleared. If an earlier step throws,
    // the later ones do not run.
    scope.launch {
        store.delete(p)
        repo.deleteProgramSessions(p.id)
        selectedId.value = null
    }
    // This runs right after launch returns, before the launched deletion finishes, so the
    // confirmation closes at once whatever the outcome of the deletion.
    confirmDelete.value = false
}

