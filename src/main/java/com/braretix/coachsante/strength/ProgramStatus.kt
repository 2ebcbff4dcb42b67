package com.braretix.coachsante.strength

import kotlinx.serialization.Serializable

/**
 * Statut d'un programme : en cours ([ACTIVE]) ou terminé ([DONE]).
 */
@Serializable
enum class ProgramStatus {
    /**
     * Serialized by constant name, so renaming one breaks previously stored statuses.
     */
    ACTIVE,
    DONE,
}
