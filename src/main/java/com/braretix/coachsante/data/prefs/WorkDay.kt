package com.braretix.coachsante.data.prefs

import kotlinx.serialization.Serializable

/**
 * Une plage de travail d'un jour de la semaine. Un quart de nuit est une plage de nuit
 * (end < start en minutes depuis minuit, ex. 22:00-06:00) : sa durée s'enroule sur minuit.
 */
@Serializable
data class WorkDay(val day: Int, val start: Int, val end: Int) {
    /**
     * Adding 1440 keeps it non-negative: 1320 to 360 gives 480; start == end gives 0.
     */
    val minutes get() = ((end - start) + 1440) % 1440
    val night get() = end < start || start < 300
}
