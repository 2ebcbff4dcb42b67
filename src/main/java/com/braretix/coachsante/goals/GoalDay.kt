package com.braretix.coachsante.goals

/**
 * Agrégat par jour des métriques utilisées par les objectifs.
 * Les champs nullables représentent des données absentes sur cette journée.
 */
data class GoalDay(
    val onsetMin: Int? = null,        // heure d'endormissement, en minutes
    val sleepBankMin: Int? = null,    // banque de sommeil (min)
    val steps: Long? = null,          // total pas du jour
    val hrv: Double? = null,          // HRV
    val workouts: Int = 0,            // nombre de séances du jour
    val sleepMin: Int? = null,        // durée de sommeil (min)
    val sleepScore: Int? = null,      // score de sommeil
    val recovery: Int? = null,        // score de récupération
    val effort: Int? = null,          // score d'effort
    val restingHr: Double? = null,    // fréquence cardiaque de repos
    val wakeMin: Int? = null,         // heure de réveil, en minutes
    val zone2Min: Double? = null,     // minutes en zone 2
    val cardioMin: Int? = null,       // minutes d'activité cardio
    val strengthMin: Int? = null,     // minutes d'activité de renforcement
    val journal: Map<String, Int> = emptyMap(),  // entrées du journal
)
