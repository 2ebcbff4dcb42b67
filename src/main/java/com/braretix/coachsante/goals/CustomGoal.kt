/*
 * Holds a serializable user-defined goal and derives from its fields which journal item it targets
 * and whether the target is a ceiling.
 */
package com.braretix.coachsante.goals

import kotlinx.serialization.Serializable

/**
 * Définition d'un objectif personnalisé.
 *
 * metric : un identifiant d'indicateur ou "journal:<itemId>".
 * op     : "au_moins" | "au_plus" | "oui" | "non".
 */
@Serializable
data class CustomGoal(
    val metric: String,
    val op: String,
    val target: Double = 0.0,
    val cadence: GoalCadence = GoalCadence.DAILY,
    val title: String,
    val why: String = "",
    val journalLabel: String? = null,
) {
    /**
     * For metric "journal:x1" this yields "x1", and any other metric gives null.
     */
    val journalId: String? get() = if (metric.startsWith("journal:")) metric.removePrefix("journal:") else null
    /**
     * True only for OP_AT_MOST and OP_NO, so any other op string, including an unknown one, gives
     * false.
     */
    val atMost: Boolean get() = op == OP_AT_MOST || op == OP_NO

    companion object {
        const val OP_AT_LEAST = "au_moins"
        const val OP_AT_MOST = "au_plus"
        const val OP_YES = "oui"
        const val OP_NO = "non"
    }
}
