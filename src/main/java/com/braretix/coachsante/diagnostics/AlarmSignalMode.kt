package com.braretix.coachsante.diagnostics

/** Signal utilisé par l'algorithme de réveil. */
enum class AlarmSignalMode(val label: String) {
    PHONE_ONLY("Téléphone seul (accéléromètre)"),
    PHONE_PLUS_WATCH_HR("Téléphone + FC de la montre"),
    /**
     * UNKNOWN covers too little data rather than an unlisted signal.
     */
    UNKNOWN("Pas assez de données")
}
