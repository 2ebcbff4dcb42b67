/*
 * Pairs a health data type with an origin string and an instant.
 */
package com.braretix.coachsante.data.healthconnect

import java.time.Instant

/**
 * As a data class, equal only when type, origin and time all match.
 */
data class Observation(val type: HcType, val origin: String, val time: Instant)
