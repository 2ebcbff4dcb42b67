/*
 * Serializable command record with a required action string and optional parameters that stay null
 * when absent.
 */
package com.braretix.coachsante.link

import kotlinx.serialization.Serializable

/**
 * Only action must be present when decoding, since every other property has a null default.
 */
@Serializable
data class WatchCmd(
    val action: String,
    val arg: String? = null,
    val num: Int? = null,
    val reps: Int? = null,
    val weight: Double? = null,
    val rir: Int? = null,
    val latest: Boolean? = null,
    val id: String? = null,
    val at: Long? = null,
)
