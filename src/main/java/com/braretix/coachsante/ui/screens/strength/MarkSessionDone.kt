/*
 * Closes the active session: the repository's update replaces it with a copy whose status is
 * FINISHED.
 */
package com.braretix.coachsante.ui.screens.strength

import com.braretix.coachsante.strength.SessionStatus
import com.braretix.coachsante.strength.StrengthRepository

/** Marque la séance active comme terminée. */
internal suspend fun markSessionDone(repository: StrengthRepository) {
    repository.update { it.copy(status = SessionStatus.FINISHED) }
}
