/*
 * Drops the repository's active strength session; it must be called from a coroutine.
 */
package com.braretix.coachsante.ui

import com.braretix.coachsante.strength.StrengthRepository

class DiscardActiveSession(
    private val repo: StrengthRepository
) {

    suspend fun run() {
    repo.discardActive()
}
}
