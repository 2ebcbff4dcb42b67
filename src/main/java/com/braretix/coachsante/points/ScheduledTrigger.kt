/*
 * Builds one SCHEDULED point request for each slot whose days include today's weekday and whose
 * minute was reached at most 180 minutes ago, skipping slots whose date-and-minute stamp already
 * exists. The requests are folded with + starting from TriggerResult().
 */
package com.braretix.coachsante.points

import java.time.Instant

/** Déclenche un point programmé pour chaque créneau du jour atteint depuis au plus 3 h et pas encore créé. */
class ScheduledTrigger : PointTrigger {
    override val id = "scheduled"

    override fun check(ctx: TriggerContext): TriggerResult {
        val now = ctx.now
        val dayRef = Instant.ofEpochMilli(now).atZone(ctx.zone)
        // Minutes since local midnight: at 07:30 this is 450, so a 420 slot fires and keeps firing
        // until 600.
        val nowMin = dayRef.hour * 60 + dayRef.minute
        val dow = dayRef.dayOfWeek.value
        return ctx.config.slots
            .filter { dow in it.days && nowMin >= it.minute && (nowMin - it.minute) <= 180 }
            .mapNotNull { slot ->
                val stamp = "slot:${ctx.today}:${slot.minute}"
                if (ctx.existing(stamp) != null) null
                else TriggerResult(listOf(PointRequest(
                    "SCHEDULED", stamp, 0L,
                    ctx.today,
                    "point programmé de %02d:%02d".format(slot.minute / 60, slot.minute % 60),
                )))
            }
            .fold(TriggerResult()) { a, b -> a + b }
    }
}
