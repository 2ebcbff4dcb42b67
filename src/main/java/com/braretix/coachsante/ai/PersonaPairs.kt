/*
 * Holds the whitelist of persona pairs that may be blended; PersonaMix.touch discards any
 * secondary that compatible rejects.
 */
package com.braretix.coachsante.ai

import com.braretix.coachsante.ai.Persona.*

/**
 * Paires âme + touche autorisées ; l'ordre dans une paire ne compte pas.
 */
object PersonaPairs {
    // Nineteen unordered pairs; ZEN has the fewest partners, three.
    private val ALLOWED: Set<Set<Persona>> = setOf(
        setOf(COACH, TEASE), setOf(COACH, CHEER), setOf(COACH, SAGE),
        setOf(GUARDIAN, ZEN), setOf(GUARDIAN, FRIEND),
        setOf(ANALYST, SAGE), setOf(ANALYST, TEASE),
        setOf(TEASE, CHEER),
        setOf(FRIEND, ANALYST), setOf(FRIEND, TEASE), setOf(FRIEND, ZEN),
        setOf(FRIEND, CHEER), setOf(FRIEND, SAGE),
        setOf(GUARDIAN, ANALYST), setOf(GUARDIAN, SAGE),
        setOf(ANALYST, COACH), setOf(ANALYST, CHEER),
        setOf(TEASE, SAGE), setOf(ZEN, SAGE),
    )

    // Set equality ignores order, so (a, b) and (b, a) match; identical personas are rejected.
    fun compatible(a: Persona, b: Persona): Boolean =
        a != b && setOf(a, b) in ALLOWED

    // Keeps enum declaration order and never includes primary itself.
    fun secondariesFor(primary: Persona): List<Persona> =
        Persona.entries.filter { compatible(primary, it) }
}
