package com.braretix.coachsante.ui

/**
 * Repère de lecture d'une valeur : un libellé, une note facultative, et si la valeur est dans
 * les bornes.
 */
data class NormStatus(val label: String, val note: String?, val good: Boolean)
