/*
 * Saves the current wake goal back to the database key-value store, switched off.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.State
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.alarm.WakeGoal
import com.braretix.coachsante.alarm.WakeGoals

internal suspend fun saveWakeGoalOff(goals: WakeGoals, container: AppContainer, goalState: State<WakeGoal>) {
    // The copy keeps every other field of the goal; only active changes.
    goals.save(container.db.kv(), goalState.value.copy(active = false))
}
