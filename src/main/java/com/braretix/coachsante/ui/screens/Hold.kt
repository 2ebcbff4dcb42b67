package com.braretix.coachsante.ui.screens

/**
 * Durée d'une mise en attente ; days vaut null quand aucune durée fixe n'est donnée.
 */
internal enum class Hold(val label: String, val days: Long?) {
    OPEN("Jusqu'à modification", null),
    D1("1 jour", 1),
    D3("3 jours", 3),
    W1("1 semaine", 7),
    /**
     * Also null days, so days alone cannot tell DATE from OPEN.
     */
    DATE("Date…", null),
}
