/*
 * Wraps a goal with its week history and streak, and derives from the most recent week a progress
 * fraction and the French label shown with it. Both progress and progressLabel pick the first
 * matching branch: sessions-per-week goals, then HRV goals, then other goals by cadence. Only
 * progressLabel also checks custom journal goals. pastRate summarises the earlier weeks.
 */
package com.braretix.coachsante.ui.screens.goals

import com.braretix.coachsante.goals.Goal
import com.braretix.coachsante.goals.GoalCadence
import com.braretix.coachsante.goals.GoalKind
import com.braretix.coachsante.goals.GoalWeek
import com.braretix.coachsante.goals.Streak
import com.braretix.coachsante.ui.F

data class GoalView(
    val goal: Goal,
    val weeks: List<GoalWeek>,
    val streak: Streak,
) {
    /**
     * The last entry is the ongoing week, so weeks must not be empty or last() throws
     * NoSuchElementException.
     */
    val current: GoalWeek get() = weeks.last()

    val progress: Float
        get() = when {
            // For example, a value of 2.0 against a target of 3 gives about 0.67, and a value of
            // 5.0 is clamped to 1.0.
            goal.kind == GoalKind.SESSIONS_PER_WEEK -> ((current.value ?: 0.0) / goal.target).toFloat().coerceIn(0f, 1f)
            goal.kind == GoalKind.HRV_UP -> current.rate?.toFloat() ?: 0f
            goal.cadence == GoalCadence.WEEKLY -> current.rate?.toFloat() ?: 0f
            // Daily goals are full after five successful days in the week
            else -> (current.done / 5f).coerceIn(0f, 1f)
        }

    val progressLabel: String
        get() = when {
            goal.kind == GoalKind.SESSIONS_PER_WEEK -> {
                val n = current.value?.toInt() ?: 0
                "$n/${goal.target} cette semaine"
            }
            goal.kind == GoalKind.HRV_UP -> current.value?.let { "VFC moyenne ${it.toInt()} ms cette semaine" }
                ?: "Pas encore assez de nuits cette semaine"
            // This is checked before the weekly-cadence branch, so custom journal goals get
            // day-count wording whatever their cadence.
            goal.custom?.journalId != null -> {
                val custom = goal.custom
                val v = current.value?.toInt() ?: 0
                val tgt = custom.target.toInt()
                val s = if (custom.atMost) {
                    "$v jour${if (v > 1) "s" else ""} sur $tgt autorisé${if (tgt > 1) "s" else ""}"
                } else {
                    "$v jour${if (v > 1) "s" else ""} sur $tgt"
                }
                "$s cette semaine"
            }
            goal.cadence == GoalCadence.WEEKLY -> {
                val v = current.value
                if (v != null)
                    "${F.n0(v)} sur ${F.n0(goal.custom?.target ?: 0.0)} cette semaine"
                else
                    "Pas encore de données cette semaine"
            }
            else -> {
                val done = current.done
                "$done jour${if (done > 1) "s" else ""} réussi${if (done > 1) "s" else ""} sur ${current.total} cette semaine"
            }
        }

    val pastRate: Pair<Int, Int> get() {
        // Leaves out the current week and any week whose ok is null. The result is successful
        // weeks to judged weeks, so ok values true, false and null give 1 to 2.
        val done = weeks.dropLast(1).filter { it.ok != null }
        return done.count { it.ok == true } to done.size
    }
}
