package com.braretix.coachsante.bio

import java.time.LocalDate
import kotlinx.serialization.Serializable

// ════════════════════════════════════════════════════════════════════════════
//  Mes documents de santé
// ════════════════════════════════════════════════════════════════════════════

/**
 * Document de santé : bilan sanguin, compte-rendu, imagerie
 * (radio, IRM, scanner, échographie), ordonnance, autre.
 */
@Serializable
data class HealthDoc(
    val id: String,
    val date: String,        // date au format AAAA-MM-JJ
    val kind: String,        // clé de HealthDocKind
    val title: String,
    val summary: String,     // description textuelle
    val facts: List<String> = emptyList(),
    val mime: String,
    val fileName: String,
    val path: String,
    val addedAt: Long,
    val bloodMarkers: Int = 0,
) {
    /**
     * Recomputed on each access and, with no backing field, never serialized; an unrecognised kind
     * key resolves to OTHER rather than failing.
     */
    val docKind get() = HealthDocKind.of(kind)

    // Date invalide ou illisible : on retombe sur la date du jour
    val localDate: LocalDate
        get() = runCatching { LocalDate.parse(date) }.getOrElse { LocalDate.now() }
}
