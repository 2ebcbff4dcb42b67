package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.scoring.EnergyBank

/**
 * Les chiffres d'une journée de la banque d'énergie : la charge, ce que
 * la nuit a posé sur la banque, ce que les séances ont ajouté, et le
 * solde du jour (négatif, ou null s'il n'y a rien de dépensé).
 */
internal class EnergyDay(bank: EnergyBank.Day?) {
    /**
     * La charge courante, arrondie au plus proche (pas tronquée).
     */
    val level = bank?.current?.let { kotlin.math.round(it).toInt() }

    /**
     * Le delta signé de tous les événements hors séances.
     */
    val night: Int = (bank?.events ?: emptyList())
        .filter { it.kind != EnergyBank.Kind.WORKOUT }
        .sumOf { it.delta }
        .toInt()

    /**
     * Le delta signé des séances.
     */
    val sport: Int = (bank?.events ?: emptyList())
        .filter { it.kind == EnergyBank.Kind.WORKOUT }
        .sumOf { it.delta }
        .toInt()

    /**
     * Le chiffre affiché, NÉGATIF, pour « ce qu'a coûté la journée » :
     * l'usage de la journée plus les séances, changé de signe ;
     * s'il n'est pas négatif → null.
     */
    val day: Int? = bank?.let {
        // Workout deltas are added to the day's usage, then negated, so a cost comes out negative:
        // used 300 plus sport 120 gives -420.
        val v = -(it.used + sport).toInt()
        // A total of zero or less gives null, so nothing is shown instead of a zero or positive
        // cost.
        if (v >= 0) null else v
    }
}
