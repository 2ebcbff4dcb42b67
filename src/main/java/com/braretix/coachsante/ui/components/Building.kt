package com.braretix.coachsante.ui.components

/** Bâtiment : position x, largeur, hauteur et graine. */
internal class Building(val x: Float, val w: Float, val h: Float, val seed: Int)
