/*
 * The dashboard sections the user can hide or reorder, each with its displayed label.
 */
package com.braretix.coachsante.ui.screens

/** Zones masquables. */
enum class HomeSection(val label: String) {
    RINGS("Scores"),
    INSIGHT("Point du moment"),
    BEDTIME("Je vais dormir"),
    STRESS("Stress et énergie"),
    MONITOR("Tes signaux"),
    TIMELINE("Ta journée"),
}
