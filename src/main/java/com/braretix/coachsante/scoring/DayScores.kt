package com.braretix.coachsante.scoring

import java.time.LocalDate
import kotlin.ranges.IntRange

/**
 * Scores quotidiens d'une journée. Champs nullables : une métrique absente reste `null`.
 */
data class DayScores(
    val date: LocalDate,
    val effort: Int?,
    val effortTarget: IntRange?,
    /** Récupération 0-100. */
    val recovery: Int?,
    /** Détail des composantes de la récupération. */
    val recoveryComponents: RecoveryComponents?,
    /** Sommeil 0-100. */
    val sleep: Int?,
    /** Détail des composantes du sommeil. */
    val sleepComponents: SleepComponents?,
    /** TRUE tant que l'historique est trop court pour des scores définitifs. */
    val provisional: Boolean,
    val calibrationDays: Int,
    val sleepNeed: SleepNeed,
    /** Solde de sommeil en minutes. */
    val sleepBankMin: Int?,
    val energy: Int?,
    /** % de baisse de la FC nocturne. */
    val hrDipPct: Double?,
    val baselines: Baselines,
    val status: StatusKind = StatusKind.ACTIVE,
    /** Jour de repos. */
    val restDay: Boolean = false,
)
