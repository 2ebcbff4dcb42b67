package com.braretix.coachsante.ui.screens.activity

/** Période d'utilisation proposée au choix, avec son libellé affiché. */
enum class UseChoice(val label: String) {
    /**
     * Each label is the French text shown for that choice.
     */
    REST_OF_WEEK("Le reste de la semaine"),
    NEXT_WEEK("La semaine prochaine"),
    OPEN("Dès aujourd'hui, sans fin"),
    CUSTOM("Choisir les dates")
}
