package com.braretix.coachsante.scoring

/** Catégorie de séance. */
enum class WorkoutCategory { CARDIO, STRENGTH, OTHER }
