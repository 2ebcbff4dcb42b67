package com.braretix.coachsante.points

import com.braretix.coachsante.scoring.WorkoutSummary

/**
 * Covers both new workouts of today (once settled) and updates to a
 * workout that already produced a point, within the 3-day stored-metrics
 * window.
 */
class WorkoutEndTrigger : PointTrigger {

    override val id = "workout"

    override fun check(ctx: TriggerContext): TriggerResult {
        if (!ctx.config.workoutEnabled) return TriggerResult()

        // New workouts, fetched from today's metrics
        val todayWorkouts = ctx.state.day(ctx.today)?.workouts ?: emptyList()
        // A workout qualifies only once both its end and its last edit are older than the settle
        // delay: 5 minutes with details, 10 without.
        val newCandidates = todayWorkouts
            .filter { it.minutes >= ctx.config.workoutMinMinutes }
            .filter { ctx.now - it.end >= settled(ctx, it) && ctx.now - it.lastModified >= settled(ctx, it) }
            .map { w ->
                PointRequest(
                    kind = "WORKOUT",
                    sourceKey = "workout:${w.id}",
                    sourceModified = workoutVersion(w.lastModified, ctx.workoutDetails[w.id]),
                    day = ctx.today,
                    focusLabel = "fin de séance : ${w.typeLabel}",
                    workoutId = w.id
                )
            }
            .map { freshOrStale(ctx, it) }
        val fromNew = newCandidates.fold(TriggerResult()) { acc, r -> acc + r }

        // Updates to workouts within the 3-day window that have details and a newer version
        // than the point already generated for them.
        val windowDates = (0..2L).map { ctx.today.minusDays(it) }
        // Today is in this window, so a workout may appear here and also among the new candidates.
        val updateCandidates = windowDates
            .flatMap { d -> (ctx.state.day(d)?.workouts ?: emptyList()).map { d to it } }
            .mapNotNull { (d, w) ->
                val detail = ctx.workoutDetails[w.id] ?: return@mapNotNull null
                // Updates apply only to workouts that already produced a point.
                val existing = ctx.existing("workout:${w.id}") ?: return@mapNotNull null
                val v = workoutVersion(w.lastModified, detail)
                // An equal version means the existing point already covers this state.
                if (v <= existing.sourceModified) return@mapNotNull null
                // Skip a workout already requested above so it isn't generated twice.
                if (fromNew.toGenerate.any { it.sourceKey == "workout:${w.id}" }) return@mapNotNull null
                PointRequest(
                    kind = "WORKOUT",
                    sourceKey = "workout:${w.id}",
                    sourceModified = v,
                    day = d,
                    focusLabel = "fin de séance : ${w.typeLabel} (exercices ajoutés)",
                    workoutId = w.id
                )
            }

        // Stale entries whose source is re-generated as an update are dropped.
        return TriggerResult(
            toGenerate = fromNew.toGenerate + updateCandidates,
            nowStale = fromNew.nowStale.filter { (_, req) ->
                updateCandidates.none { it.sourceKey == req.sourceKey }
            }
        )
    }

    /** How long a workout's metrics must "settle" before a point should generate. */
    private fun settled(ctx: TriggerContext, w: WorkoutSummary): Long =
        if (ctx.workoutDetails.containsKey(w.id)) 300_000L else 600_000L
}
