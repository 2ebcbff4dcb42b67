package com.braretix.coachsante.data.healthconnect

import kotlinx.serialization.Serializable

/**
 * Une mesure lue depuis Health Connect pour un appareil.
 * + [manual] : vrai si la donnée vient d'une saisie manuelle.
 */
@Serializable
data class DeviceReading(
    val time: Long,
    val values: List<Double>,
    val text: String,
    val origin: String,
    val manual: Boolean = false,
)
