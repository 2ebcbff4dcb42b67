/*
 * Adds a goal of kind k with target t, passing both positionally to the store.
 */
package com.braretix.coachsante.ui.screens.goals

import com.braretix.coachsante.goals.GoalKind
import com.braretix.coachsante.goals.GoalStore

suspend fun addGoalOfKind(store: GoalStore, k: GoalKind, t: Int) {
    store.add(k, t)
}
