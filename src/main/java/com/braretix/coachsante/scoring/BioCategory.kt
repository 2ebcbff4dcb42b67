/*
 * Groups markers by theme, each constant carrying its French display label.
 */
package com.braretix.coachsante.scoring

enum class BioCategory(val label: String) {
    SLEEP("Sommeil"),
    ACTIVITY("Activité"),
    CARDIO("Forme"),
    LIFESTYLE("Style de vie"),
    BLOOD("Sang")
}
