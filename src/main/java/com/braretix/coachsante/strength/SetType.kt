/*
 * Names each set kind with a French label and a one-letter abbreviation.
 */
package com.braretix.coachsante.strength

enum class SetType(val label: String, val short: String) {
    WARMUP("Échauffement", "É"), NORMAL("Normale", "N"),
    DROP("Dégressive", "D"), FAILURE("Échec", "F"), MAX("Max", "M")
}
