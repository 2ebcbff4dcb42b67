package com.braretix.coachsante.ui.components

/**
 * Private to this file: pairs one poke with its t.
 */
private class PokeFrame(val poke: BuddyPoke, val t: Float)
