package com.braretix.coachsante.data.prefs

import kotlinx.serialization.Serializable

/**
 * Routine de travail. `schedule` prend l'une des valeurs :
 *  - [FIXED]    « fixe »
 *  - [VARIABLE] « variable »
 *  - [NONE]     « aucun »
 */
@Serializable
data class WorkProfile(
    val job: String? = null,
    val activity: String? = null,
    // "fixe" | "variable" | "aucun"
    val schedule: String = FIXED,
    val fixed: List<WorkDay> = emptyList(),
) {
    // Propriétés calculées à partir de `schedule`, sans champ sérialisé.
    val variable: Boolean get() = schedule == VARIABLE
    /**
     * Any unknown schedule string leaves both flags false, so it behaves like FIXED.
     */
    val none: Boolean get() = schedule == NONE

    companion object {
        /**
         * These strings are saved as they are, so changing one stops saved profiles from matching.
         */
        const val FIXED = "fixe"
        const val VARIABLE = "variable"
        const val NONE = "aucun"
    }
}
