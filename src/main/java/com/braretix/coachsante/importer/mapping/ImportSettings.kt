package com.braretix.coachsante.importer.mapping

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Réglages d'import :
 * - [types] : quoi importer.
 * - [startDate] : null = tout l'historique, sinon depuis cette date incluse.
 * - [endDate] : borne de fin, prise au début de ce jour.
 * - [sources] : null = toutes les sources, sinon seulement ces appareils.
 * - [zone] : fuseau de conversion des dates.
 */
data class ImportSettings(
    val types: Set<DataType>,
    val startDate: LocalDate?,
    val endDate: LocalDate,
    val sources: Set<String>?,
    val zone: ZoneId = ZoneId.systemDefault(),
) {
    /** Début de l'intervalle d'import, ou null si aucun filtre de date. */
    val startInstant: Instant?
        get() = startDate?.atStartOfDay(zone)?.toInstant()

    /** Début du jour [endDate]. */
    val cutoffInstant: Instant
        get() = endDate.atStartOfDay(zone).toInstant()

    /** Empreinte stable des réglages (SHA-256 de leur forme canonique). */
    fun fingerprint(): String {
        // Types and sources are sorted so set order never changes the hash. "-" and "*" keep null
        // apart from an empty value.
        val canon = listOf(
            types.map { it.name }.sorted().joinToString(","),
            startDate?.toString() ?: "-",
            endDate.toString(),
            sources?.sorted()?.joinToString("\u0001") ?: "*",
            zone.id,
        )
        return RecordIds.sha256(canon.joinToString("|"))
    }

    companion object {
        /**
         * For example, day 10 gives day 3, so the cutoff falls at the start of day 3 in the chosen
         * zone.
         */
        fun defaultEndDate(today: LocalDate = LocalDate.now()): LocalDate =
            today.minusDays(7L)
    }
}
