/*
 * Holds one swim lap: start and end values plus an optional length.
 */
package com.braretix.coachsante.sport

/**
 * As a data class, equality and hashing compare all three fields.
 */
data class SwimLap(
    val start: Long,
    val end: Long,
    val lengthM: Double?
)
