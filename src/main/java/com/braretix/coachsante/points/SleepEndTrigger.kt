package com.braretix.coachsante.points

import com.braretix.coachsante.scoring.DayMetrics
import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs

/**
 * Point de fin de nuit : généré une fois la nuit stabilisée et l'utilisateur
 * réveillé (app ouverte, fréquence cardiaque relevée l'heure suivant la fin de
 * nuit, ou une heure écoulée). Un point existant est signalé à rafraîchir si
 * la nuit a changé depuis ou si la récupération a été recalculée.
 */
class SleepEndTrigger : PointTrigger {
    override val id = "sleep"

    override fun check(ctx: TriggerContext): TriggerResult {
        if (!ctx.config.sleepEnabled) return TriggerResult()
        val day = ctx.state.day(ctx.today) ?: return TriggerResult()
        val sleep = day.sleep ?: return TriggerResult()

        val sinceEnd = ctx.now - sleep.end
        // La nuit a été modifiée il y a moins de 30 minutes : on attend
        // qu'elle se stabilise.
        if (ctx.now - sleep.lastModified < 30 * 60_000L) return TriggerResult()

        val awake = awakeHrAfter(day, sleep.end, ctx.zone)
        // Waits for a wake signal: app opened, heart rate in the following hour, or one hour since
        // the night ended.
        if (!ctx.appOpened && !awake && sinceEnd < 60 * 60_000L) return TriggerResult()

        val recovery = ctx.state.score(ctx.today)?.recovery
        // The version packs time and piece count: lastModified 1000 with 3 pieces gives 10003, so
        // a new piece raises it.
        val req = PointRequest(
            kind = "SLEEP",
            sourceKey = "sleep:${ctx.today}",
            // Version de la source : date de modification et nombre de pièces.
            sourceModified = sleep.lastModified * 10 + sleep.pieces,
            day = ctx.today,
            focusLabel = "fin de nuit",
            recovery = recovery,
        )
        val existing = ctx.existing(req.sourceKey)
            ?: return TriggerResult(toGenerate = listOf(req))
        // A point that is already stale gets no second suggestion.
        if (existing.stale) return TriggerResult()

        // La nuit a changé depuis la génération du point.
        if (req.sourceModified > existing.sourceModified) {
            return TriggerResult(
                nowStale = listOf(
                    existing to req.copy(
                        staleReason = "Ta nuit a été mise à jour : rafraîchir le point ?"
                    )
                )
            )
        }
        // Recovery is compared only if both values exist; a change of exactly RECOVERY_DELTA is
        // ignored.
        val before = existing.recovery
        // La nuit est inchangée mais la récupération a été recalculée au-delà
        // de RECOVERY_DELTA.
        if (before != null && recovery != null &&
            abs(recovery - before) > RECOVERY_DELTA
        ) {
            // Positive deltas get an explicit "+": 60 to 67 shows "(+7)".
            val delta = recovery - before
            return TriggerResult(
                nowStale = listOf(
                    existing to req.copy(
                        staleReason = "Ta récupération a été recalculée " +
                            "(${if (delta > 0) "+" else ""}$delta) : rafraîchir le point ?"
                    )
                )
            )
        }
        return TriggerResult()
    }

    // Fréquence cardiaque relevée à l'heure suivant la fin de nuit : l'utilisateur est réveillé.
    private fun awakeHrAfter(day: DayMetrics, end: Long, zone: ZoneId): Boolean {
        val h = Instant.ofEpochMilli(end).atZone(zone).hour
        // An index h + 1 past the end of the hourly list counts as not awake.
        return day.hrHourly.getOrNull(h + 1) != null
    }

    companion object { const val RECOVERY_DELTA = 5 }
}
