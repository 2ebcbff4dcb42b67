package com.braretix.coachsante.strength

import kotlinx.serialization.Serializable

/**
 * Un programme d'entraînement : contexte textuel (objectif, phases, sources)
 * à côté des Routine concrètes qui l'exécutent.
 */
@Serializable
data class SportProgram(
    val id: String = newId(),
    val name: String,
    val goal: String = "",
    val startDate: String? = null,
    val weeks: Int? = null,
    val phases: List<ProgramPhase> = emptyList(),
    val source: String = "",
    val notes: String = "",
    val status: ProgramStatus = ProgramStatus.ACTIVE,
    val createdOn: String? = null,
    val endedOn: String? = null,
    val sports: List<String> = emptyList(),
)
