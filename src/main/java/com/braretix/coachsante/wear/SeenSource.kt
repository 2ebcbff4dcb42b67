/*
 * Immutable value pairing an origin string with a Long; equality compares both fields.
 */
package com.braretix.coachsante.wear

data class SeenSource(val origin: String, val last: Long)
