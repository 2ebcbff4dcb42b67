package com.braretix.coachsante.ui.screens.strength

/** Critères de tri des exercices, avec leur libellé. */
internal enum class OExSort(val label: String) {
    /**
     * Declaration order is the order of entries; the label is separate from the constant name.
     */
    RECENT("Récents"),
    FREQUENT("Les plus faits"),
    HEAVY("Charge"),
    NAME("A → Z"),
}
