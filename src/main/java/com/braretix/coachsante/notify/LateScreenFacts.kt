package com.braretix.coachsante.notify

/**
 * Ce qu'on nomme, et rien de plus.
 *
 * [clock] arrive déjà formaté (`23 h 40`).
 */
data class LateScreenFacts(val app: String, val clock: String, val minutes: Int)
