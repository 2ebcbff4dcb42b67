/*
 * Emits one MONTHLY point request per reviewed month on the configured day, at or after the
 * configured minute, and returns nothing when disabled or when that month's key already exists.
 */
package com.braretix.coachsante.points

import java.time.Instant

internal class MonthlyTrigger : PointTrigger {
    override val id = "monthly"

    override fun check(ctx: TriggerContext): TriggerResult {
        if (!ctx.config.monthlyEnabled) return TriggerResult()
        val zdt = Instant.ofEpochMilli(ctx.now).atZone(ctx.zone)
        val today = zdt.toLocalDate()
        // Clamps the configured day to this month's length, so day 31 in a 30-day month fires on
        // the 30th.
        val triggerDay = ctx.config.monthlyDay.coerceIn(1, today.lengthOfMonth())
        val nowMinute = zdt.hour * 60 + zdt.minute
        return if (today.dayOfMonth == triggerDay && nowMinute >= ctx.config.monthlyMinute) {
            val month = MonthlyReview.reviewedMonth(today)
            val key = "monthly:$month"
            // The "monthly:<month>" key deduplicates, so later checks that same day produce no
            // request.
            if (ctx.existing(key) != null) TriggerResult() else {
                TriggerResult(listOf(
                    PointRequest(
                        "MONTHLY", key, 0L, today,
                        "bilan du mois de ${MonthlyReview.monthLabel(month)}",
                    ),
                ))
            }
        } else {
            TriggerResult()
        }
    }
}
