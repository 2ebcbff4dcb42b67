package com.braretix.coachsante.screen

/** Un événement interactif : écran allumé/éteint, déverrouillage, app au premier plan. */
data class ScreenEvent(
    val t: Long,
    val kind: ScreenEventKind,
    val pkg: String? = null
)
