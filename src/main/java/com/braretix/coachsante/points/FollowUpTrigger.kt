/*
 * Works out which configured follow-up points are due now and whether each needs generating or
 * flagging as stale. It counts the sleep days and workout days in the last seven days, then keeps
 * the enabled follow-ups that match on weekday, week cadence, end date and template relevance. For
 * each one it builds PointRequests according to its trigger: after a recent workout, after waking,
 * or at a fixed time window. Each request is matched against existing points by sourceKey, and the
 * results are merged into one TriggerResult.
 */
package com.braretix.coachsante.points

import java.time.Instant
import java.time.LocalDate

class FollowUpTrigger : PointTrigger {
    override val id = "followup"

    override fun check(ctx: TriggerContext): TriggerResult {
        val zdt = Instant.ofEpochMilli(ctx.now).atZone(ctx.zone)
        val dow = zdt.dayOfWeek.value // 1..7
        val nowMin = zdt.hour * 60 + zdt.minute
        // Rolling window of today plus the six previous days, not a calendar week; a day counts as
        // a workout day if it has recorded workouts or is in strengthDays.
        val weekStart = (0..6).map { ctx.today.minusDays(it.toLong()) }
        val sleepDays = weekStart.count { ctx.state.day(it)?.sleep != null }
        val workoutDays = weekStart.count {
            ctx.state.day(it)?.workouts.orEmpty().isNotEmpty() || it in ctx.strengthDays
        }
        // A missing endDate passes, and so does an endDate that fails to parse, because
        // getOrDefault(true) treats it as not expired.
        val active = ctx.config.followUps.filter { f ->
            f.enabled && dow in f.days &&
                f.dueWeek(ctx.today, ctx.zone) &&
                (f.endDate?.let { runCatching { !ctx.today.isAfter(LocalDate.parse(it)) }.getOrDefault(true) } ?: true) &&
                PointTemplate.relevant(f.template, sleepDays, workoutDays)
        }
        val day = ctx.state.day(ctx.today)
        val requests = active.flatMap { f ->
            val delayMs = f.delayMin.coerceIn(0, 240).toLong() * 60_000L
            val maxAgeMs = 6 * 60 * 60_000L // 6 h : une donnée trop ancienne n'est pas sollicitée
            when (f.trigger) {
                "after_activity" -> {
                    // The sourceKey includes the workout id, so each qualifying workout that day
                    // yields its own point.
                    day?.workouts.orEmpty()
                        .filter { ctx.now >= it.end + delayMs && ctx.now - it.end <= maxAgeMs }
                        .map { w ->
                            PointRequest(
                                kind = "FOLLOWUP",
                                sourceKey = "followup:${f.id}:w:${w.id}",
                                sourceModified = workoutVersion(w.lastModified, ctx.workoutDetails[w.id]),
                                day = ctx.today,
                                focusLabel = "${f.name} (après ${w.typeLabel.lowercase()})",
                                workoutId = w.id,
                                staleReason = "Ta séance a été mise à jour : rafraîchir le point ?",
                                instructions = f.instructions?.takeIf { it.isNotBlank() },
                            )
                        }
                }
                "after_wake" -> {
                    val s = day?.sleep
                    // Besides the delay and age window, the night must be unmodified for at least
                    // 10 minutes.
                    if (s != null && ctx.now >= s.end + delayMs && ctx.now - s.end <= maxAgeMs &&
                        ctx.now - s.lastModified >= 10 * 60_000L // nuit inchangée depuis au moins 10 min
                    ) {
                        listOf(
                            PointRequest(
                                kind = "FOLLOWUP",
                                sourceKey = "followup:${f.id}:${ctx.today}",
                                sourceModified = s.lastModified,
                                day = ctx.today,
                                focusLabel = "${f.name} (au réveil)",
                                staleReason = "Ta nuit a été mise à jour : rafraîchir le point ?",
                                instructions = f.instructions?.takeIf { it.isNotBlank() },
                            )
                        )
                    } else emptyList()
                }
                else -> {
                    // f.minute is compared as minutes since midnight: 480 fires from 08:00 to
                    // 11:00; sourceModified 0 means these points never become stale.
                    if (nowMin >= f.minute && nowMin - f.minute <= 180) {
                        listOf(
                            PointRequest(
                                kind = "FOLLOWUP",
                                sourceKey = "followup:${f.id}:${ctx.today}",
                                sourceModified = 0L,
                                day = ctx.today,
                                focusLabel = f.name,
                                instructions = f.instructions?.takeIf { it.isNotBlank() },
                            )
                        )
                    } else emptyList()
                }
            }
        }
        return requests.map { req ->
            val existing = ctx.existing(req.sourceKey)
            when {
                existing == null -> TriggerResult(toGenerate = listOf(req))
                // A newer source version only flags a point that is not already stale; unchanged
                // or already-stale points yield an empty result.
                req.sourceModified > existing.sourceModified && !existing.stale ->
                    TriggerResult(nowStale = listOf(existing to req))
                else -> TriggerResult()
            }
        }.fold(TriggerResult()) { acc, r -> acc + r }
    }
}
