package com.braretix.coachsante.points

import kotlinx.serialization.Serializable

/** Créneau récurrent : jours + minute du jour. */
@Serializable data class Slot(val days: Set<Int>, val minute: Int)
