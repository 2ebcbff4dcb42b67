package com.braretix.coachsante.scoring

import kotlinx.serialization.Serializable

/** Segment de [n] instants (de [first] à [last]) partageant le même décalage horaire. */
@Serializable
data class ZoneRun(val offsetSec: Int, val first: Long, val last: Long, val n: Int)
