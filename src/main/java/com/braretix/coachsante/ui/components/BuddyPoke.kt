/*
 * Immutable value holding a poke's x and y coordinates, its PokeKind and a Long id.
 */
package com.braretix.coachsante.ui.components

data class BuddyPoke(val x: Float, val y: Float, val kind: PokeKind, val id: Long)
