package com.braretix.coachsante.scoring

/** Besoin de sommeil estimé : bloc explicable. */
data class SleepNeed(
    val totalMin: Int,
    val baseMin: Int,
    val effortAdjMin: Int,
    val debtAdjMin: Int,
    val napAdjMin: Int,
    val learned: Boolean,
    val baseNights: Int = 0,
    val manual: Boolean = false,
    val debtMin: Int = 0,
    val bankGoalMin: Int = 450,
)
