package com.braretix.coachsante.data.healthconnect

import java.time.Instant

/** Couverture d'un couple (source, type). */
data class OriginTypeSummary(
    val type: HcType,
    val origin: String,
    val sampled: Int,
    val first: Instant,
    val last: Instant,
)
