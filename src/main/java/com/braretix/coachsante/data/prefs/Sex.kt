/*
 * Lists the declared sex choices, each with its French display label.
 */
package com.braretix.coachsante.data.prefs

/** Sexe déclaré. */
enum class Sex(
    val label: String,
) {
    MALE("Homme"),
    FEMALE("Femme"),
    UNSPECIFIED("Non précisé"),
}
