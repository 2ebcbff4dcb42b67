package com.braretix.coachsante.strength

/** Deux familles de routines : musculation et cardio. */
enum class RoutineKind(val label: String) { STRENGTH("Force"), CARDIO("Cardio") }
