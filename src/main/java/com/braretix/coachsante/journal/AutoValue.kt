package com.braretix.coachsante.journal

/** Valeur affichable d'un item automatique, pour une journée. */
data class AutoValue(val done: Boolean, val progress: Float, val label: String)
