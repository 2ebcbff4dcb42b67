package com.braretix.coachsante.bio

import java.time.LocalDate
import kotlinx.serialization.Serializable

/**
 * Un bilan sanguin à une date donnée. [source] vaut "manuel" par défaut.
 * [values] : clé de [BloodMarker] → valeur numérique.
 */
@Serializable
data class BloodTest(
    val id: String,
    val date: String,                       // ISO yyyy-MM-dd
    val values: Map<String, Double>,
    val source: String = "manuel",
    val lab: String? = null,
) {
    /**
     * Parsed again on every read; throws DateTimeParseException when date is not ISO yyyy-MM-dd.
     */
    val localDate: LocalDate get() = LocalDate.parse(date)
    /**
     * Null when the marker's key is absent, which also makes the test incomplete.
     */
    fun value(m: BloodMarker): Double? = values[m.key]
    /** Bilan complet = tous les marqueurs ont une valeur. */
    val complete: Boolean get() = BloodMarker.entries.all { values[it.key] != null }
}
