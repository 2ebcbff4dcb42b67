package com.braretix.coachsante.data.healthconnect

import kotlinx.serialization.Serializable

/** Photographie des mesures des appareils reconnus, rangées par nom d'appareil. */
@Serializable
data class DeviceSnapshot(
    val updatedAt: Long = 0,
    val readings: Map<String, List<DeviceReading>> = emptyMap(),
) {
    fun of(d: HealthDevice): List<DeviceReading> = readings[d.name].orEmpty()
    /**
     * True both when the map is empty and when every device's list is empty.
     */
    val isEmpty: Boolean get() = readings.values.all { it.isEmpty() }
}
