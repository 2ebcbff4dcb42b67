package com.braretix.coachsante.data

/** Données long terme + corporelles. */
data class LongTerm(
    val vo2max: List<Pair<Long, Double>> = emptyList(),
    val weight: List<Pair<Long, Double>> = emptyList(),
    val bodyFat: List<Pair<Long, Double>> = emptyList(),
    val leanMass: List<Pair<Long, Double>> = emptyList(),
    val leanMassDerived: Set<Long> = emptySet(),            // points de leanMass dérivés
    val lastWeight: Measure? = null,
    val lastHeight: Measure? = null,
)
