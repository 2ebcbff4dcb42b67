/*
 * Emits at most one weekly summary point per ISO week. It fires once local time on the configured
 * weekday reaches the configured minute, and only within six hours after that. An already existing
 * point with the week's key suppresses repeats.
 */
package com.braretix.coachsante.points

import java.time.Instant
import java.time.temporal.IsoFields

class WeeklyTrigger : PointTrigger {

    override val id = "weekly"

    override fun check(ctx: TriggerContext): TriggerResult {
        if (!ctx.config.weeklyEnabled) return TriggerResult()
        val local = Instant.ofEpochMilli(ctx.now).atZone(ctx.zone)
        val minute = local.hour * 60 + local.minute
        if (local.dayOfWeek.value != ctx.config.weeklyDay) return TriggerResult()
        if (minute < ctx.config.weeklyMinute) return TriggerResult()
        // With weeklyMinute 480 (08:00), checks pass from 08:00 through 14:00 inclusive.
        if (minute - ctx.config.weeklyMinute > 360) return TriggerResult() // past the window today
        // Week-based year keeps late-December days that fall in week 1 under the following year's
        // key.
        val week = local.get(IsoFields.WEEK_BASED_YEAR)
        val wk = local.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
        val key = "weekly:$week-$wk"
        if (ctx.existing(key) != null) return TriggerResult()
        return TriggerResult(
            listOf(PointRequest("WEEKLY", key, 0, ctx.today, "bilan de la semaine"))
        )
    }
}
