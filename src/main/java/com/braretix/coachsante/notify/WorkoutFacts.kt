package com.braretix.coachsante.notify

/** Fait : une séance sportive vient d'être bouclée. */
data class WorkoutFacts(val type: String, val minutes: Int, val trimp: Int, val line: String)
