package com.braretix.coachsante.ui.components

/** Bâtiment : position x, largeur, hauteur et graine. */
private class Building(val x: Float, val w: Float, val h: Float, val seed: Int)
