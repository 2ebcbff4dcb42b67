package com.braretix.coachsante.ui.components

/** Mémorise (en processus) que le réveil de l'orbe a déjà été joué — pour ne pas le rejouer. */
object WakeUpMemory {
    /**
     * Held in memory only: a new process starts at false and plays the intro again.
     */
    var shown: Boolean = false
}
