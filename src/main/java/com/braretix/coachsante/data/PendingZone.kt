package com.braretix.coachsante.data

import kotlinx.serialization.Serializable

/**
 * Changement de zone en attente (sortie ou retour).
 */
@Serializable
data class PendingZone(
    val kind: Kind,
    /** Id de la zone concernée. */
    val zoneId: String,
    val offsetMin: Int,
    /** Horodatage de la détection. */
    val detectedAt: Long
) {
    /**
     * Encoded by constant name, so renaming a value breaks decoding existing data.
     */
    enum class Kind { AWAY, RETURN }
}
