package com.braretix.coachsante.link

import kotlinx.serialization.Serializable

/** Réveil de la montre, sérialisable. */
@Serializable
data class WatchAlarm(
    val type: String = "NONE",
    val minute: Int = 420,
    val nextRing: Long? = null,
    val calendarReason: String? = null,
    val leadMin: Int = 0,
    val ringNow: Long? = null,
    val doneFor: Long? = null,
    val latestEnabled: Boolean = true,
    val following: Long? = null,
)
