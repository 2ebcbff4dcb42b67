/*
 * Adds a goal of kind CUSTOM with its target fixed at 0, passing c as the custom data.
 */
package com.braretix.coachsante.ui.screens.goals

import com.braretix.coachsante.goals.CustomGoal
import com.braretix.coachsante.goals.GoalKind
import com.braretix.coachsante.goals.GoalStore

suspend fun addCustomGoal(store: GoalStore, c: CustomGoal) {
    store.add(kind = GoalKind.CUSTOM, target = 0, custom = c)
}
