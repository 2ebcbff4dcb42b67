package com.braretix.coachsante.travel

/** Visibilité de l'app : vrai quand elle est au premier plan. */
object AppVisibility {
    /**
     * Volatile so a write on one thread is seen by readers on others.
     */
    @Volatile var foreground = false
}
