package com.braretix.coachsante.data.prefs

import kotlinx.serialization.Serializable

/**
 * Ce qui a été travaillé ce jour-là.
 * hours : tranche de la journée de travail. end : heure de fin (tranche).
 */
@Serializable
data class WorkLog(
    val date: String,
    val hours: String? = null,
    val end: String? = null,
) {
    /**
     * Long covers only the 8_10 and gt10 brackets.
     */
    val long: Boolean get() = hours == "8_10" || hours == "gt10"
    /**
     * Late covers only endings from 22 h on.
     */
    val late: Boolean get() = end == "22_24" || end == "gt24"
    /**
     * Both null (nothing recorded) and "0" (not worked) give false.
     */
    val worked: Boolean get() = hours != null && hours != "0"

    companion object {
        val HOURS = listOf(
            "0" to "Pas travaillé", "lt4" to "Moins de 4 h", "4_8" to "4 à 8 h",
            "8_10" to "8 à 10 h", "gt10" to "Plus de 10 h",
        )
        val ENDS = listOf(
            "lt19" to "Avant 19 h", "19_22" to "19 h à 22 h",
            "22_24" to "22 h à minuit", "gt24" to "Après minuit",
        )

        /**
         * Unknown or null keys give null.
         */
        fun hoursLabel(k: String?) = HOURS.firstOrNull { it.first == k }?.second
        fun endLabel(k: String?) = ENDS.firstOrNull { it.first == k }?.second
    }
}
