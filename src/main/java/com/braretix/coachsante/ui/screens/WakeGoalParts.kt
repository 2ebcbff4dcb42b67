/*
 * Shows the progressive wake-up goal rows and lets the user switch the goal on or off. The stored
 * goal comes from WakeGoals.state after WakeGoals.load reads it from the key-value store. Target
 * minute, pace and weekends are kept as local drafts, and they only reach storage when the switch
 * turns the goal on, through WakeGoals.start and commitWakeGoal. Turning the goal off goes through
 * saveWakeGoalOff instead.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.alarm.AlarmConfig
import com.braretix.coachsante.alarm.WakeGoals
import com.braretix.coachsante.alarm.WakePace
import com.braretix.coachsante.commitWakeGoal
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbeSwitch
import java.time.ZoneId
import kotlinx.coroutines.launch

/**
 * Lignes « objectif progressif » de la section « Objectif de réveil » de la page Réveil :
 * l'objectif part du réveil habituel ([WakeGoals.start]) et s'enregistre avec l'alarme
 * ([commitWakeGoal]) ; l'arrêt passe par [saveWakeGoalOff].
 */
@Composable
internal fun WakeGoalRows(container: AppContainer, cfg: AlarmConfig) {
    // Scope that runs toggle's suspending work.
    val scope = rememberCoroutineScope()
    val goalState = WakeGoals.state.collectAsStateWithLifecycle()
    // Keyed on container, so the goal is loaded again only if the container instance changes.
    LaunchedEffect(container) { WakeGoals.load(container.db.kv()) }
    val goal = goalState.value
    // Each draft is keyed on its stored value, so a new stored goal resets the draft. Edits made
    // with the chips stay local until the next switch-on.
    var target by remember(goal.targetMin) { mutableStateOf(goal.targetMin) }
    var pace by remember(goal.pace) { mutableStateOf(goal.pace) }
    var weekends by remember(goal.weekends) { mutableStateOf(goal.weekends) }
    // On switches on and starts a goal from the usual wake minute and the current drafts. Off
    // clears the goal through saveWakeGoalOff.
    fun toggle(on: Boolean) = scope.launch {
        if (on) {
            val zone = ZoneId.systemDefault()
            val today = LogicalDay.today(zone = zone)
            // Sans réveil mesuré, l'objectif part de l'heure réglée.
            val usual = WakeGoals.usualWake(container.health.state.value, today, zone) ?: cfg.minute
            commitWakeGoal(container, WakeGoals.start(usual, target, pace, weekends, today))
        } else saveWakeGoalOff(WakeGoals, container, goalState)
    }
    // Inactive, reached and in-progress each get their own text. In progress shows the current
    // minute, the target and the step count.
    val status = when {
        !goal.active -> "Désactivé"
        goal.reached -> "Atteint : réveil à ${WakeGoals.clock(goal.targetMin)}"
        else -> "Réveil à ${WakeGoals.clock(goal.currentMin)} → ${WakeGoals.clock(goal.targetMin)} · étape ${goal.stepNumber}/${goal.totalSteps}"
    }
    // Tapping the row asks for the opposite of the stored state. The switch passes the new state
    // it reports.
    RgRow("Objectif progressif", value = status, chevron = false, onClick = { toggle(!goal.active) }) {
        OrbeSwitch(goal.active, { toggle(it) })
    }
    // The editing rows appear only while the goal is off. The values chosen there are the ones the
    // next switch-on uses.
    if (goal.active) return
    RgDivider(16.dp)
    RgRow("Réveil visé", value = WakeGoals.clock(target), chevron = false) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // mod keeps the minute of day in 0..1439 when it goes below zero, so 0 − 15 gives 1425
            // (23:45).
            OrbeChip("−15", false, { target = (target - 15).mod(1440) })
            // % wraps past midnight, so 1435 + 15 gives 10 (00:10).
            OrbeChip("+15", false, { target = (target + 15) % 1440 })
        }
    }
    RgDivider(16.dp)
    RgRow("Rythme", value = pace.detail, chevron = false)
    Row(Modifier.padding(start = 14.dp, end = 14.dp, bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // One chip per WakePace entry. The chip equal to the draft is shown as selected.
        WakePace.entries.forEach { p -> OrbeChip(p.label, p == pace, { pace = p }) }
    }
    RgDivider(16.dp)
    RgRow("Week-ends compris", chevron = false) { OrbeSwitch(weekends, { weekends = it }) }
}
