/*
 * Defines the three possible user choices for the end-of-rest alert, each carrying a short label
 * and a longer hint explaining what the alert does.
 */
package com.braretix.coachsante.strength

/**
 * Préférence utilisateur sur l'alerte de fin de repos.
 */
enum class RestAlert(val label: String, val hint: String) {
    FULL(
        "Notification + vibration",
        "Vibration, son au choix et notification",
    ),
    DISCREET(
        "Notification discrète",
        "Petite notification silencieuse, sans vibration ni son",
    ),
    NONE(
        "Rien",
        "Aucune alerte : le minuteur reste visible dans l'app et la notification de séance",
    ),
}
