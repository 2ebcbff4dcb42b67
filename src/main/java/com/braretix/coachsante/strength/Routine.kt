package com.braretix.coachsante.strength

import com.braretix.coachsante.sport.CardioBlock
import java.time.LocalDate
import kotlinx.serialization.Serializable

// ─── Modèle sérialisable ──────────────────────────────────────────────────
// days : jours de semaine, vide = aucun jour défini
@Serializable
data class Routine(
    val id: String = newId(),
    val name: String,
    val exercises: List<RoutineExercise> = emptyList(),
    val days: Set<Int> = emptySet(),
    val kind: RoutineKind = RoutineKind.STRENGTH,
    // Durée prévue (minutes) de la séance.
    val plannedMinutes: Int? = null,
    // Sport personnalisé (vélo, running, piscine, randonnée…).
    val sport: String? = null,
    // Cardio par blocs (échauffement / intervalles / récupération / retour
    // au calme).
    val blocks: List<CardioBlock> = emptyList(),
    // Date de création de la routine.
    val createdOn: String? = null,
    // Rattachement à un programme. Null = routine autonome.
    val programId: String? = null,
    // Ajout ponctuel pour un jour précis (date ISO) au lieu d'un jour de
    // semaine récurrent. Expire après cette date.
    val onlyOn: String? = null,
) {
    // Date illisible = non expirée.
    fun expired(today: LocalDate): Boolean =
        onlyOn?.let { runCatching { LocalDate.parse(it).isBefore(today) }.getOrDefault(false) } ?: false
}
