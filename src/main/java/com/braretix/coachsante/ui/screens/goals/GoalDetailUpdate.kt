/*
 * Saves a copy of g whose target is t through the store's update.
 */
package com.braretix.coachsante.ui.screens.goals

import com.braretix.coachsante.goals.Goal
import com.braretix.coachsante.goals.GoalStore

suspend fun updateGoalTarget(store: GoalStore, g: Goal, t: Int) {
    store.update(g.copy(target = t))
}
