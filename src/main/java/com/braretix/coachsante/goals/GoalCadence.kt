package com.braretix.coachsante.goals

/**
 * How often a goal is judged: each calendar day ([DAILY]) or each week ([WEEKLY]).
 */
enum class GoalCadence {
    DAILY, WEEKLY,
}
