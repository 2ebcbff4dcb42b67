package com.braretix.coachsante.scoring

/**
 * Niveau d'alerte du verdict maladie.
 *
 * Ce ne sont JAMAIS des « diagnostics » mais un signal statistique
 * nocturne — d'où les libellés (prudents, pas de mot médical ferme).
 */
enum class IllnessLevel(val label: String) {
    /** Marqueurs dans la normale, ou trop peu de données pour juger. */
    NONE("Rien à signaler"),
    WATCH("À surveiller"),
    /**
     * Strongest level: its advice recommends rest and a doctor if symptoms last.
     */
    PROBABLE("Signes nets"),
}
