package com.braretix.coachsante.scoring

/**
 * Échantillon de fréquence cardiaque avec sa source.
 */
data class HrSample(val time: Long, val bpm: Double, val origin: String = "")
