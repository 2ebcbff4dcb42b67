/*
 * Holds one bead's fixed position, radius and speed as float values.
 */
package com.braretix.coachsante.ui.components

internal class Bead(val x: Float, val y: Float, val r: Float, val speed: Float)
