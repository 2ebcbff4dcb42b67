/*
 * Deletes the goal with this id, then calls onBack; if the delete throws, onBack is skipped.
 */
package com.braretix.coachsante.ui.screens.goals

import com.braretix.coachsante.goals.GoalStore

suspend fun deleteGoalAndBack(store: GoalStore, id: String, onBack: () -> Unit) {
    store.delete(id)
    onBack()
}
