package com.braretix.coachsante.ui.components

/**
 * Groupe musculaire. [label] est le libellé affiché (en français, volontairement court).
 */
enum class MuscleGroup(val label: String) {
    /**
     * Declaration order sets the ordinals; labels are display-only French text.
     */
    CHEST("Poitrine"),
    SHOULDERS("Épaules"),
    BICEPS("Biceps"),
    TRICEPS("Triceps"),
    FOREARMS("Avant-bras"),
    ABS("Abdos"),
    BACK("Dorsaux"),
    TRAPS("Trapèzes"),
    LOWER_BACK("Lombaires"),
    GLUTES("Fessiers"),
    QUADS("Quadriceps"),
    HAMSTRINGS("Ischios"),
    CALVES("Mollets"),
}
