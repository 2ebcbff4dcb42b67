package com.braretix.coachsante.diagnostics

import kotlinx.serialization.Serializable

/**
 * Observation de latence d'un enregistrement Health Connect.
 *
 * @property type type de mesure (par ex. [SLEEP_STAGES]).
 * @property recordId identifiant de l'enregistrement
 * @property sampleStart/sampleEnd bornes temporelles de la mesure
 * @property lastModified horodatage d'arrivée dans Health Connect
 * @property detectedAt horodatage local de détection
 * @property sampleCount nombre de samples
 * @property sampleTimesSec instants des samples
 */
@Serializable
data class LatencyEvent(
    val type: String,
    val recordId: String,
    val origin: String,
    val sampleStart: Long,
    val sampleEnd: Long,
    val lastModified: Long,
    val detectedAt: Long,
    val sampleCount: Int = 1,
    val sampleTimesSec: List<Long> = emptyList(),
    val isUpdate: Boolean = false
) {
    /** Délai Health Connect : écriture dans HC - fin de la mesure. */
    val ingestDelayMs get() = (lastModified - sampleEnd)

    /** Délai total : détection - fin de la mesure. */
    val detectDelayMs get() = (detectedAt - sampleEnd)

    /**
     * Example: sampleEnd 1000, lastModified 4000, detectedAt 9000 give ingestDelayMs 3000 and
     * detectDelayMs 8000; either goes negative if its timestamp precedes sampleEnd.
     */
    companion object {
        const val MAX_SAMPLE_TIMES = 3000

        // Plain string, so matching on type is exact and case-sensitive.
        const val SLEEP_STAGES = "SLEEP_STAGES"
    }
}
