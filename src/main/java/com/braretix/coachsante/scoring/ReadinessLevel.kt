package com.braretix.coachsante.scoring

/** Verdict de préparation du jour. */
enum class ReadinessLevel { GO, CAREFUL, ONE_ONLY, INAPT }
