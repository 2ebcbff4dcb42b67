/*
 * Four muscle tabs, each carrying a French display label.
 */
package com.braretix.coachsante.ui.screens.activity

enum class MuscleTab(val label: String) {
    SETS("Nombre total de séries"),
    VOLUME("Volume total"),
    LOAD("Charge musculaire"),
    FRESH("Fraîcheur musculaire"),
}
