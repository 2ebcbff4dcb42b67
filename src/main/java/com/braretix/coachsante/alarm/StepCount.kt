package com.braretix.coachsante.alarm

/** Nombre de pas sur l'intervalle [start, end]. */
data class StepCount(val start: Long, val end: Long, val steps: Double)
