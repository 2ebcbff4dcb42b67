package com.braretix.coachsante.importer.mapping

/**
 * Code 3 is never produced. Unrecognized values map to -1 rather than null, so null means only
 * in-bed and isKnown counts in-bed as known.
 */
object SleepStages {

    /**
     * Code de phase Teka pour une valeur Apple.
     *   - null    → "en lit" : fenêtre coucher→lever, pas une phase
     *   - 1..6    → phase connue (awake/asleep/core/deep/rem)
     *   - -1      → phase Apple INCONNUE
     */
    fun stageFor(appleValue: String): Int? = when (appleValue) {
        "HKCategoryValueSleepAnalysisInBed" -> null
        "HKCategoryValueSleepAnalysisAwake" -> 1
        "HKCategoryValueSleepAnalysisAsleep",
        "HKCategoryValueSleepAnalysisAsleepUnspecified" -> 2
        "HKCategoryValueSleepAnalysisAsleepCore" -> 4
        "HKCategoryValueSleepAnalysisAsleepDeep" -> 5
        "HKCategoryValueSleepAnalysisAsleepREM" -> 6
        else -> -1
    }

    /** `true` si la valeur Apple est connue (y compris « en lit »). */
    fun isKnown(appleValue: String): Boolean = stageFor(appleValue) != -1
}
