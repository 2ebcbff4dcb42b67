/*
 * Maps stored point kind strings to short French labels; "MONTHLY" is labelled though it has no
 * constant, and unknown kinds fall back to "Point".
 */
package com.braretix.coachsante.ui

object PointKinds {
    const val WEEKLY = "WEEKLY"
    const val MANUAL = "MANUAL"
    const val WORKOUT = "WORKOUT"
    const val SLEEP = "SLEEP"
    const val SCHEDULED = "SCHEDULED"

    fun label(kind: String) = when (kind) {
        WORKOUT -> "Séance"
        SLEEP -> "Sommeil"
        SCHEDULED -> "Programmé"
        WEEKLY -> "Hebdo"
        "MONTHLY" -> "Mensuel"
        else -> "Point"
    }
}
