package com.braretix.coachsante

import com.braretix.coachsante.alarm.WakeGoal
import com.braretix.coachsante.alarm.WakeGoals

/** Enregistre le but de réveil via WakeGoals.commit. */
suspend fun commitWakeGoal(c: AppContainer, goal: WakeGoal): Unit {
    // Exceptions from commit propagate to the caller; nothing here catches them.
    WakeGoals.commit(c.app, c, goal)
}
