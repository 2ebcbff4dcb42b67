/*
 * Plain holder of a position (x, y), a speed and a length, all fixed at construction.
 */
package com.braretix.coachsante.ui.components

internal class Drop(val x: Float, val y: Float, val speed: Float, val len: Float)
