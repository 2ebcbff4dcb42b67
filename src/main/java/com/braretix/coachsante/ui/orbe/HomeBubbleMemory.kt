package com.braretix.coachsante.ui.orbe

/** Mémoire en RAM de la session : montre la bulle d'accueil une seule fois
 *  par ouverture de l'app (le flag se réinitialise quand le process tue l'app). */
object HomeBubbleMemory {
    /**
     * Process-wide, so it stays set across activity recreation, such as rotation.
     */
    var done: Boolean = false
}
