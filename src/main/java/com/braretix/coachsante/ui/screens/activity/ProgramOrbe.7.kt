package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.braretix.coachsante.strength.ProgramPlan
import com.braretix.coachsante.strength.ProgramSchedule
import com.braretix.coachsante.strength.ProgramStatus
import com.braretix.coachsante.strength.ProgramStore
import com.braretix.coachsante.strength.SportProgram
import com.braretix.coachsante.strength.StrengthRepository
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Action rows of the program sheet: ask, alternate, pause or resume,
 * end or reactivate, delete. Every row closes the menu first.
 */
@Composable
private fun ColumnScope.ProgramMenuRows(
    onAsk: (String) -> Unit,
    p: SportProgram,
    all: List<SportProgram>,
    inRotation: Boolean,
    paused: Boolean,
    scope: CoroutineScope,
    store: ProgramStore,
    menu: MutableState<Boolean>,
    plan: State<ProgramPlan>,
    organise: MutableState<Boolean>,
    confirmEnd: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
) {
    // The prefilled message names the program and ends with ": ", so onAsk receives an opening the
    // user can continue.
    OrbeRow(
        title = "Demander \u00e0 Halyn",
        icon = Lucide.Sparkles,
        tint = O.Energy,
        chevron = true,
        onClick = {
            menu.value = false
            onAsk("Parlons de mon programme \u00ab ${p.name} \u00bb : ")
        },
    )

    // Alternating only makes sense with at least two active programs.
    if (all.count { it.status == ProgramStatus.ACTIVE } >= 2) {
        OrbeRow(
            title = "Alterner mes programmes",
            icon = Lucide.Repeat,
            tint = O.Text2,
            subtitle = ProgramSchedule.describe(plan.value, all),
            chevron = true,
            onClick = {
                menu.value = false
                organise.value = true
            },
        )
    }

    // Pausing is offered only for an active program outside the rotation.
    if (p.status == ProgramStatus.ACTIVE && !inRotation) {
        OrbeRow(
            title = if (paused) "Reprendre le programme" else "Mettre en pause",
            icon = Lucide.Pause,
            tint = O.Text2,
            onClick = {
                menu.value = false
                scope.launch { store.setPaused(p, !paused) }
            },
        )
    }

    // Any status other than ACTIVE falls to the else branch and gets the reactivate row instead.
    if (p.status == ProgramStatus.ACTIVE) {
        OrbeRow(
            title = "Rendre inactif",
            icon = Lucide.Square,
            tint = O.Text2,
            subtitle = "Gard\u00e9 avec son historique, plus rien de pr\u00e9vu",
            onClick = {
                menu.value = false
                confirmEnd.value = true
            },
        )
    } else {
        OrbeRow(
            title = "R\u00e9activer",
            icon = Lucide.RotateCcw,
            tint = O.Text2,
            onClick = {
                menu.value = false
                scope.launch { store.reactivate(p) }
            },
        )
    }

    OrbeRow(
        title = "Supprimer",
        icon = Lucide.Trash2,
        tint = O.Alert,
        onClick = {
            menu.value = false
            confirmDelete.value = true
        },
    )
}

/** Starts using the program over the chosen range, then closes the range sheet. */
private fun startUsing(
    scope: CoroutineScope,
    store: ProgramStore,
    p: SportProgram,
    using: MutableState<Boolean>,
    from: LocalDate,
    to: LocalDate?,
) {
    // The launch returns immediately, so the range sheet closes before store.use completes.
    scope.launch { store.use(p, from, to) }
    using.value = false
}

/** Saves the reorganised plan, then closes the organise sheet. */
private fun savePlan(
    scope: CoroutineScope,
    store: ProgramStore,
    organise: MutableState<Boolean>,
    np: ProgramPlan,
) {
    // Like startUsing, the sheet closes without waiting for the save.
    scope.launch { store.savePlan(np) }
    organise.value = false
}

/** Deletes the program, then closes the delete confirmation. */
private fun deleteProgram(
    scope: CoroutineScope,
    store: ProgramStore,
    p: SportProgram,
    repo: StrengthRepository,
    selectedId: MutableState<String?>,
    confirmDelete: MutableState<Boolean>,
) {
    // Steps run in order inside one coroutine, so sessions are removed only after the store
    // deletes the program, and the selection is cleared last. If a step throws, the later ones
    // never run.
    scope.launch {
        store.delete(p)
        repo.deleteProgramSessions(p.id)
        selectedId.value = null
    }
    // Closes the confirmation at once, without waiting for the launched deletion to finish.
    confirmDelete.value = false
}

/** Ends the program, then closes the end confirmation. */
private fun endProgram(
    scope: CoroutineScope,
    store: ProgramStore,
    p: SportProgram,
    confirmEnd: MutableState<Boolean>,
) {
    // The confirmation closes before store.end runs.
    scope.launch { store.end(p) }
    confirmEnd.value = false
}
