/*
 * Lists the training-load states that LoadState carries, each with a French display label.
 */
package com.braretix.coachsante.scoring

enum class LoadStatus(val label: String) {
    CALIBRATING("Étalonnage"),
    RECOVERY("Récupération"),
    OPTIMAL("Optimal"),
    HIGH("Charge élevée"),
    OVERREACHING("Surentraînement"),
    PAUSED("En pause"),
}
