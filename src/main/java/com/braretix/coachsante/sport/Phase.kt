/*
 * Serializable workout phases, each carrying a French display label.
 */
package com.braretix.coachsante.sport

import kotlinx.serialization.Serializable

@Serializable
enum class Phase(val label: String) {
    WARMUP("Échauffement"), MAIN("Corps de séance"), COOLDOWN("Retour au calme");
}
