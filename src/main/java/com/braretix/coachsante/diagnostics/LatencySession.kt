package com.braretix.coachsante.diagnostics

import kotlinx.serialization.Serializable

/**
 * Une « session de latence » — un enregistrement borné dans le temps du comportement de re-sync
 * en arrière-plan : quels types surveille-t-on, quand le dernier poll a eu lieu, combien de
 * suppressions ont été propagées…
 */
@Serializable
data class LatencySession(
    val startedAt: Long,
    val stoppedAt: Long? = null,
    val watchedTypes: List<String> = emptyList(),
    val polls: Int = 0,
    val lastPollAt: Long? = null,
    val deletions: Int = 0,
    val tokenResets: Int = 0,
    val errors: Int = 0,
    val lastError: String? = null,
    val holdsWakeLock: Boolean = true,
    /** Token du canal de changements. */
    val changesToken: String? = null,
)
