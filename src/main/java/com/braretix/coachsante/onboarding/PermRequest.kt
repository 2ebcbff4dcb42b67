package com.braretix.coachsante.onboarding

/** Une demande atomique. Les demandes RUNTIME restantes se groupent en UN appel
 *  de dialogue. Health Connect : sa propre demande. Réglages : page système,
 *  une permission = une page. */
sealed interface PermRequest {
    /**
     * Holds all pending runtime kinds, in ORDER, so one dialogue asks for them together.
     */
    data class Runtime(val kinds: List<PermKind>) : PermRequest
    /**
     * No payload: Health Connect is always a single request of its own.
     */
    data object HealthConnect : PermRequest
    data class Settings(val kind: PermKind) : PermRequest
}
