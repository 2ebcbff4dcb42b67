package com.braretix.coachsante.onboarding

/** Réponse possible, avec son libellé affiché. */
enum class Support(val label: String) {
    /**
     * Labels are shown to the user as they stand.
     */
    YES("Oui"),
    NO("Non"),
    MAYBE("Selon le modèle"),
}
