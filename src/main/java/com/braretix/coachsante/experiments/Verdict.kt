/*
 * Enumerates the graded outcomes of an effect measurement, each with a French display label.
 */
package com.braretix.coachsante.experiments

enum class Verdict(val label: String) {
    NOT_ENOUGH("Pas assez de données"),
    NONE("Aucun effet"),
    LIGHT("Effet léger"),
    NET("Effet net"),
}
