package com.braretix.coachsante.data

/** Une mesure corporelle datée (poids/taille) — valeur courante + date + origine. */
data class Measure(val time: Long, val value: Double, val origin: String)
