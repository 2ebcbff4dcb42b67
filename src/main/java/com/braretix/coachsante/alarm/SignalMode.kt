package com.braretix.coachsante.alarm

/** Mode de signal du réveil, avec son libellé affiché. */
enum class SignalMode(val label: String) {
    /**
     * Labels are display text; the constant names identify the mode.
     */
    AUTO("Automatique (montre)"),
    PHONE_ONLY("Téléphone seul"),
    PHONE_WATCH("Montre + téléphone"),
}
