package com.braretix.coachsante.ui.screens.activity

/**
 * Three period choices, each carrying a French label string.
 */
enum class AttPeriod(val label: String) { MONTH("Mois"), YEAR("Année"), ALL("Depuis toujours") }
