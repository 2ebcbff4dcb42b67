package com.braretix.coachsante.scoring

/** Instant associé à son décalage horaire en secondes. */

data class ZoneMark(val time: Long, val offsetSec: Int)
