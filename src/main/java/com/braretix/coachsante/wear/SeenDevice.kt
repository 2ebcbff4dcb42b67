/*
 * Immutable value pairing an origin and name with a watch flag; equality compares all three.
 */
package com.braretix.coachsante.wear

data class SeenDevice(val origin: String, val name: String, val watch: Boolean)
