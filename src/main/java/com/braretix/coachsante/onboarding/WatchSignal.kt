package com.braretix.coachsante.onboarding

/**
 * Ce que Halyn cherche à avoir d'une montre, signal par signal. Le libellé
 * nomme ce qu'on mesure vraiment.
 */
enum class WatchSignal(val label: String) {
    /**
     * A new signal needs a table() parameter, or sends() throws for it.
     */
    SLEEP("Sommeil et phases"),
    HRV("VFC"),
    RESTING_HR("FC au repos"),
    TEMPERATURE("Température"),
    SPO2("SpO2"),
    RESPIRATION("Respiration"),
    WORKOUTS("Séances"),
}
