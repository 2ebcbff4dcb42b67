package com.braretix.coachsante.ui.components

/**
 * Pairs one poke with its t.
 */
internal class PokeFrame(val poke: BuddyPoke, val t: Float)
