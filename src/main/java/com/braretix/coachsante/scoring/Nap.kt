package com.braretix.coachsante.scoring

import kotlinx.serialization.Serializable

/** Une sieste. */
@Serializable
data class Nap(val start: Long, val end: Long, val minutes: Int)
