/*
 * Holds three optional Long values, null by default; update through copy.
 */
package com.braretix.coachsante.alarm

data class WatchLink(
    val armedFor: Long? = null,
    val liveAt: Long? = null,
    val lastSeen: Long? = null,
)
