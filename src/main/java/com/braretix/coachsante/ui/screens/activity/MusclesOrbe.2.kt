package com.braretix.coachsante.ui.screens.activity

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.theme.Lucide

private fun historyOf(history: State<List<WorkoutSession>>) = history.value

private fun rolesOf(roles: State<Map<String, Pair<List<String>, List<String>>>>) = roles.value

/**
 * These helpers only read or write .value. A read inside a composable still subscribes it to that
 * state.
 */
private fun tabOf(tab: MutableState<MuscleTab>) = tab.value
private fun setTab(tab: MutableState<MuscleTab>, value: MuscleTab) { tab.value = value }
private fun spanOf(span: MutableState<Span>) = span.value
private fun setSpan(span: MutableState<Span>, value: Span) { span.value = value }
private fun epochOf(epoch: MutableState<Long>) = epoch.value
private fun setEpoch(epoch: MutableState<Long>, value: Long) { epoch.value = value }
private fun healthOf(health: State<HealthState>) = health.value
private fun filterOf(filter: MutableState<String>) = filter.value
private fun setFilter(filter: MutableState<String>, value: String) { filter.value = value }
private fun ascendingOf(ascending: MutableState<Boolean>) = ascending.value
private fun setAscending(ascending: MutableState<Boolean>, value: Boolean) { ascending.value = value }
private fun pickDayOf(pickDay: MutableState<Boolean>) = pickDay.value
private fun setPickDay(pickDay: MutableState<Boolean>, value: Boolean) { pickDay.value = value }
private fun helpOf(help: MutableState<Boolean>) = help.value
private fun setHelp(help: MutableState<Boolean>, value: Boolean) { help.value = value }

// Header of the muscle groups screen; the status help button is shown only on the FRESH and LOAD tabs.
@Composable
private fun muscleGroupsHeader(
    onBack: () -> Unit,
    subtitle: String,
    tab: MutableState<MuscleTab>,
    help: MutableState<Boolean>,
) {
    // Reading tab during composition makes a tab switch recompose this header, which adds or drops
    // the action. Any other tab yields null, so the header gets no action.
    val headerAction: (@Composable () -> Unit)? =
        if (tabOf(tab) == MuscleTab.FRESH || tabOf(tab) == MuscleTab.LOAD) {
            {
                // remember keeps one lambda across recompositions, so GlassButton receives an
                // equal callback each time. It only sets help to true and never clears it.
                val showHelp = remember { { setHelp(help, true) } }
                GlassButton(Lucide.circleHelp, "Que veulent dire les statuts ?", showHelp)
            }
        } else null
    OrbeDetailHeader(title = "Groupes musculaires", onBack = onBack, subtitle = subtitle, content = headerAction)
}
