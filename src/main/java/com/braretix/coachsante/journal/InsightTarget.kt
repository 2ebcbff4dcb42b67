package com.braretix.coachsante.journal

/** Score ciblé : récupération ou sommeil. */
enum class InsightTarget(val label: String) {
    /**
     * label is the French display name of the targeted score.
     */
    RECOVERY("Récupération"),
    SLEEP("Sommeil"),
}
