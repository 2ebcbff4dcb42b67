package com.braretix.coachsante.sport

import com.braretix.coachsante.scoring.WorkoutCategory
import com.braretix.coachsante.ui.components.MuscleGroup

/**
 * Muscle list for a sport that is not in the STRENGTH category, taken straight from the
 * catalog entry for that sport's label, so there is no parallel table to keep in sync.
 *
 * Returns null for strength sports, for sports with no mapped muscles, and for unknown labels.
 */
object CardioMuscles {

    /** The muscles a non-strength sport works, or null when we have none to count. */
    fun of(label: String): List<MuscleGroup>? =
        SportCatalog.byLabel(label)
            ?.takeIf { it.category != WorkoutCategory.STRENGTH }
            ?.muscles
            ?.takeIf { it.isNotEmpty() }
}
