/*
 * Serializable score record: value may be null, and max defaults to 100.
 */
package com.braretix.coachsante.link

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of the encoded input when decoding.
 */
@Serializable
data class WatchScore(
    val key: String,
    val label: String,
    val value: Int?,
    val max: Int = 100,
    val status: String = "",
    val color: Long = 0xFFFF8A3DL,
    val facts: List<Fact> = emptyList(),
    val advice: String = ""
)
