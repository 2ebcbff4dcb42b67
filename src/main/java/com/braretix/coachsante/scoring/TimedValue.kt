package com.braretix.coachsante.scoring

/**
 * Un relevé pris à un instant précis, avec son origine.
 */
data class TimedValue(
    val time: Long,
    val value: Double,
    val origin: String,
)
