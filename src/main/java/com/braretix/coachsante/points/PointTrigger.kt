package com.braretix.coachsante.points

/**
 * Déclencheur d’un type de point : reçoit l’état, retourne une décision.
 */
interface PointTrigger {
    val id: String
    /**
     * Each call gets the current state and must return a non-null decision.
     */
    fun check(ctx: TriggerContext): TriggerResult
}
