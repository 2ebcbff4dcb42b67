package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.strength.ProgramPlan
import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.strength.SportProgram
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.theme.Lucide

/**
 * These getters read State.value directly. A read during composition subscribes the calling
 * composable, so it recomposes whenever that state changes.
 */
private fun programsValue(delegate: State<List<SportProgram>>): List<SportProgram> = delegate.value

private fun allRoutinesValue(delegate: State<List<Routine>>): List<Routine> = delegate.value

private fun historyValue(delegate: State<List<WorkoutSession>>): List<WorkoutSession> = delegate.value

private fun healthStateValue(delegate: State<HealthState>): HealthState = delegate.value

private fun skippedValue(delegate: State<Set<String>>): Set<String> = delegate.value

private fun planValue(delegate: State<ProgramPlan>): ProgramPlan = delegate.value

private fun selectedIdValue(delegate: MutableState<String?>): String? = delegate.value

private fun confirmEndValue(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun confirmDeleteValue(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun showSourceValue(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun organiseValue(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun menuValue(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun addingValue(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun usingValue(delegate: MutableState<Boolean>): Boolean = delegate.value

/**
 * Writing MutableState.value schedules recomposition of every composable that read it. Setting the
 * same value again is not treated as a change.
 */
private fun setSelectedId(delegate: MutableState<String?>, v: String?) {
    delegate.value = v
}

private fun setConfirmEnd(delegate: MutableState<Boolean>, v: Boolean) {
    delegate.value = v
}

private fun setConfirmDelete(delegate: MutableState<Boolean>, v: Boolean) {
    delegate.value = v
}

private fun setShowSource(delegate: MutableState<Boolean>, v: Boolean) {
    delegate.value = v
}

private fun setOrganise(delegate: MutableState<Boolean>, v: Boolean) {
    delegate.value = v
}

private fun setMenu(delegate: MutableState<Boolean>, v: Boolean) {
    delegate.value = v
}

private fun setAdding(delegate: MutableState<Boolean>, v: Boolean) {
    delegate.value = v
}

private fun setUsing(delegate: MutableState<Boolean>, v: Boolean) {
    delegate.value = v
}

/**
 * The menu flag is passed in rather than remembered here, so its owner can reset it.
 */
@Composable
internal fun ProgramDetailHeader(
    onBack: () -> Unit,
    p: SportProgram?,
    onEdit: (String) -> Unit,
    menu: MutableState<Boolean>,
) {
    OrbeDetailHeader(
        eyebrow = "Programmes",
        onBack = onBack,
        // Aucune action à droite tant qu'aucun programme n'est sélectionné.
        trailing = if (p != null) ({
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The lambda captures the non-null p checked above, so it always passes the
                // selected program's id.
                GlassButton(Lucide.Pencil, "Modifier le programme", onClick = { onEdit(p.id) })
                // This button only ever sets the flag to true. The caller owns the state, so
                // whatever reads it sees the change on the next recomposition.
                GlassButton(Lucide.Ellipsis, "Options du programme", onClick = { setMenu(menu, true) })
            }
        }) else null
    )
}
