/*
 * Lists the four cycle phases in order, each with a short label and a French note for the user.
 */
package com.braretix.coachsante.journal

/**
 * The order of the constants follows the cycle, so `ordinal` and `values()` keep that order.
 */
enum class CyclePhase(val label: String, val note: String) {
    MENSTRUAL("Règles", "Les premiers jours, fatigue et récupération un peu plus basses sont fréquentes."),
    FOLLICULAR("Phase folliculaire", "Souvent la période où l'on récupère le mieux et où l'on peut pousser."),
    OVULATION("Autour de l'ovulation (estimée)", "La température du poignet commence en général à monter."),
    LUTEAL("Phase lutéale", "FC au repos un peu plus haute, VFC un peu plus basse et température plus élevée sont normales : ce n'est pas forcément de la fatigue."),
}
