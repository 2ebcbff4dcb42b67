package com.braretix.coachsante.importer.mapping

import java.time.Instant

/**
 * Décision d'inclusion commune à tous les mappers : source incluse/exclue puis
 * fenêtre temporelle [start, cutoff]. L'évaluation est faite à l'instant bord
 * (pas la date calendaire) — la borne de fin est le début du jour `endDate`.
 */
object ImportFilter {
    fun check(
        settings: ImportSettings,
        start: Instant,
        end: Instant,
        sourceName: String,
    ): SkipReason? {
        val sources = settings.sources
        // The source check runs first, so an excluded source reports SOURCE_EXCLUDED even when its
        // dates are also out of range.
        if (sources != null && sourceName !in sources) return SkipReason.SOURCE_EXCLUDED
        val startInstant = settings.startInstant
        if (startInstant != null && start.isBefore(startInstant)) return SkipReason.BEFORE_START
        // An end equal to the cutoff is kept. With an exclusive end, a last sample one second
        // before the cutoff still passes.
        if (end.isAfter(settings.cutoffInstant)) return SkipReason.AFTER_END
        return null
    }
}
