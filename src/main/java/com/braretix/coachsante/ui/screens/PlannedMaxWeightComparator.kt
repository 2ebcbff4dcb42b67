package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.strength.RoutineExercise
import kotlin.comparisons.compareValues

/** Max planned weight across all sets, for sorting heaviest-first. */
class PlannedMaxWeightComparator : Comparator<RoutineExercise> {
    /**
     * b is compared before a so the heaviest comes first; an exercise with no sets counts as 0.
     */
    override fun compare(a: RoutineExercise, b: RoutineExercise): Int =
        compareValues(b.sets.maxOfOrNull { it.weight } ?: 0.0, a.sets.maxOfOrNull { it.weight } ?: 0.0)
}
