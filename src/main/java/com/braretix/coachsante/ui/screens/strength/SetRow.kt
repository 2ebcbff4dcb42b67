package com.braretix.coachsante.ui.screens.strength

/** Une ligne du tableau de séries. */
internal data class SetRow(
    val key: String,
    val kg: Double?,
    val reps: Int?,
    val seconds: Int?,
    val max: Boolean = false,
)
