/*
 * Fixed set of runner states; each entry carries a short label and a longer description, both in
 * French.
 */
package com.braretix.coachsante.scoring

/** État momentané du coureur. */
enum class StatusKind(val label: String, val description: String) {
    ACTIVE("Actif", "Actif et en bonne santé"),
    SICK("Malade", "Repos pour cause de maladie"),
    INJURED("Blessé", "En convalescence après une blessure"),
    PAUSED("En pause", "Pause dans l'entraînement (vacances…)");
}
