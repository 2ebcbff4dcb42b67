package com.braretix.coachsante.scoring

/**
 * Constantes et pondérations du scoring.
 */
data class ScoringConfig(
    /** Fenêtre de référence par défaut (jours). */
    val baselineWindowDays: Int = 60,

    /** Nombre minimal de jours de référence. */
    val minBaselineDays: Int = 7,

    /** Poids des 7 facteurs de la récupération. */
    val recoveryWeights: List<Double> = listOf(0.35, 0.20, 0.15, 0.05, 0.05, 0.05, 0.20),

    /** Besoin de sommeil par défaut (8 h). */
    val defaultSleepNeedMin: Int = 480,

    /** Objectif de sommeil par défaut (7 h 30). */
    val defaultBankGoalMin: Int = 450,

    /** Plafond de l'ajustement lié à l'effort (min). */
    val maxEffortAdjMin: Int = 45,

    /** Plafond du remboursement de dette de sommeil (min). */
    val maxDebtRepayMin: Int = 60,

    /** TRIMP quotidien par défaut. */
    val defaultDailyTrimp: Double = 60.0,

    /** Cible d'effort moyen. */
    val effortAverageTarget: Double = 40.0
)
