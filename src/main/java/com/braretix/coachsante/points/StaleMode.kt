package com.braretix.coachsante.points

/**
 * Quoi faire quand un point existant est « obsolète ».
 */
enum class StaleMode(val label: String) {
    /** Suggérer le rafraîchissement, ne rien régénérer seul. */
    ASK("Demander"),
    /** Régénérer tout seul. */
    AUTO("Rafraîchir automatiquement"),
    /** Ne jamais rafraîchir, ne jamais suggérer. */
    IGNORE("Ignorer");
}
