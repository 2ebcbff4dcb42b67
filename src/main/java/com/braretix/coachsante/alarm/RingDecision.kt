package com.braretix.coachsante.alarm

/**
 * Each outcome carries the instant it needs; Phone needs none.
 */
sealed interface RingDecision {
    /** La montre sonne d'abord ; renfort téléphone à reinforceAt. */
    data class WatchFirst(val reinforceAt: Long) : RingDecision

    /** Le téléphone sonne. */
    data object Phone : RingDecision

    /** Déjà debout depuis since. */
    data class AlreadyAwake(val since: Long) : RingDecision
}
