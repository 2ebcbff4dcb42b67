/*
 * Ends the active session through the repository's update, which stores a copy with its status set
 * to FINISHED.
 */
package com.braretix.coachsante.ui.screens.strength

import com.braretix.coachsante.strength.SessionStatus
import com.braretix.coachsante.strength.StrengthRepository

/** Marque la séance active comme terminée. */
internal suspend fun markSessionFinished(repository: StrengthRepository) {
    repository.update { it.copy(status = SessionStatus.FINISHED) }
}
