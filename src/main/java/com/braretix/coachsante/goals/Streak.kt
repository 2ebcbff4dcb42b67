package com.braretix.coachsante.goals

/** Série en cours, comptée en jours ou en semaines selon la cadence de l'objectif. */
data class Streak(val count: Int, val unit: GoalCadence) {
    val label: String
        get() = when (unit) {
            // French keeps 0 and 1 singular, as in "0 jour".
            GoalCadence.DAILY -> "$count jour${if (count <= 1) "" else "s"}"
            GoalCadence.WEEKLY -> "$count semaine${if (count <= 1) "" else "s"}"
        }
}
