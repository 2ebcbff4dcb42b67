package com.braretix.coachsante.notify

/** Niveau d'énergie bas. [afternoon] ajoute la consigne de ne pas prendre de café. */
data class EnergyFacts(val level: Int, val clock: String, val afternoon: Boolean)
