package com.braretix.coachsante.scoring

import kotlin.math.roundToInt

/**
 * Arbitre de préparation du jour. Sans séance demandante, le verdict ne dépend que de la
 * récupération (CAREFUL sous 40, sinon GO). Avec des séances demandantes : INAPT en récupération
 * extrême, ONE_ONLY si plusieurs séances demandantes avec une récupération basse, sinon CAREFUL
 * sous 40 et GO au-delà.
 */
object ReadinessAdvisor {

    /** Charge modulée lissée par palier de 5 (60 au plancher, 100 au plafond). */
    fun loadPct(recovery: Int): Int {
        // Recovery 0 gives 60 and recovery 50 already reaches the 100 cap; recovery 30 gives 84.
        val raw = (60.0 + 0.8 * recovery).coerceIn(60.0, 100.0)
        // Rounds to the nearest multiple of 5, so 84 becomes 85 and 82.4 becomes 80.
        return ((raw / 5.0).roundToInt() * 5)
    }

    /**
     * Déduit la préparation du jour.
     * @param recovery score de récupération du jour (0..100), `null` tant que non calculé.
     * @param sleep score de sommeil (0..100), optionnel.
     * @param asleepMin durée de sommeil mesurée la nuit, en minutes.
     * @param needMin besoin de sommeil du jour, en minutes.
     */
    fun assess(
        recovery: Int?,
        sleep: Int?,
        asleepMin: Int?,
        needMin: Int?,
        planned: List<PlannedToday>,
    ): Readiness {
        val demanding = planned.filter { it.demanding }
        if (recovery == null) {
            // Pas encore de score de récupération : le planifié tel quel, sans motif.
            return Readiness(ReadinessLevel.GO, 100, planned, emptyList(), emptyList())
        }
        val pct = loadPct(recovery)

        // Les mots d'alerte : le sommeil d'abord, puis le score de sommeil, puis la récupération.
        val reasons = mutableListOf<String>()
        // A reason appears only when sleep falls more than an hour short; 390 for a need of 480
        // reads "6 h 30 pour un besoin de 8 h 00".
        if (asleepMin != null && needMin != null && asleepMin < needMin - 60) {
            reasons += "sommeil ${asleepMin / 60} h ${(asleepMin % 60).toString().padStart(2, '0')} " +
                "pour un besoin de ${needMin / 60} h ${(needMin % 60).toString().padStart(2, '0')}"
        }
        if (sleep != null && sleep < 50) reasons += "score de sommeil $sleep"
        if (recovery < 50) reasons += "récupération $recovery %"

        // Aucune séance demandante : rien à retirer du planifié.
        if (demanding.isEmpty()) {
            val level = if (recovery < 40) ReadinessLevel.CAREFUL else ReadinessLevel.GO
            return Readiness(level, pct, planned, emptyList(), reasons)
        }

        // ── Récupération extrême. ──
        // 12/100 dans l'absolu, ou 22/100 couplé à un sommeil déjà défaillant (sous 40).
        val inapt = recovery < 12 || (recovery < 22 && (sleep ?: 100) < 40)
        // A missing sleep score counts as 100, so only recovery under 12 makes the day INAPT.
        if (inapt) {
            return Readiness(ReadinessLevel.INAPT, pct, emptyList(), demanding, reasons)
        }

        // ── Deux séances demandantes et une récupération basse : on n'en garde qu'une, la force en priorité. ──
        if (demanding.size >= 2 && recovery < 50) {
            // The first strength session in list order is kept, otherwise the first demanding one.
            val keep = demanding.firstOrNull { it.kind == PlannedToday.Kind.STRENGTH }
                ?: demanding.first()
            // The kept session comes first, followed by the non-demanding ones in their original
            // order.
            val planifie = listOf(keep) + planned.filter { !it.demanding }
            return Readiness(
                level = ReadinessLevel.ONE_ONLY,
                loadPct = pct,
                keep = planifie,
                postpone = demanding - keep,
                reasons = reasons,
            )
        }

        // ── Le reste se dose en volume, pas en interdits. ──
        if (recovery < 40) {
            return Readiness(ReadinessLevel.CAREFUL, pct, planned, emptyList(), reasons)
        }
        return Readiness(ReadinessLevel.GO, 100, planned, emptyList(), reasons)
    }
}
