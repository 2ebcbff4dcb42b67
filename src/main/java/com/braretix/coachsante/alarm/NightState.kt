package com.braretix.coachsante.alarm

/** État de la nuit en cours. */
data class NightState(
    val running: Boolean = false,
    val bedtime: Long? = null,
    val onset: Long? = null,
    val plannedRing: Long? = null,
    val epochs: Int = 0,
    val usesWatch: Boolean = false,
    val apple: Boolean = false,
)
