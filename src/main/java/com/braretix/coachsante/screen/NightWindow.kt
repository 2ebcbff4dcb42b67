package com.braretix.coachsante.screen

/** Fenêtre nuit : coucher (bed), endormissement (onset), réveil (wake). */
data class NightWindow(val bed: Long, val onset: Long, val wake: Long)
