/*
 * Turns raw Samsung Health points into ExtraValue records tagged with ORIGIN, with one function
 * per measure, and drops any point whose status or score falls outside the accepted set. Interval
 * points keep their start and clamp the end so it never comes before it. Daily scores become a
 * single instant at local noon.
 */
package com.braretix.coachsante.data.samsung

import com.braretix.coachsante.scoring.ExtraValue
import java.time.ZoneId

object SamsungConvert {
    private const val DETECTED = "DETECTED"
    private const val NOT_DETECTED = "NOT_DETECTED"

    fun apnea(points: List<SamsungSignPoint>): List<ExtraValue> =
        points.mapNotNull { p ->
            val v = when (p.status) {
                DETECTED -> 1.0
                NOT_DETECTED -> 0.0
                else -> return@mapNotNull null
            }
            ExtraValue("sleep_apnea_sign", p.start, end(p.start, p.end), v, ORIGIN)
        }

    /**
     * Only detections are kept here, so NOT_DETECTED and unknown statuses produce nothing, unlike
     * apnea.
     */
    fun irregular(points: List<SamsungSignPoint>): List<ExtraValue> =
        points.filter { it.status == DETECTED }
            .map { p -> ExtraValue("ev_irregular_rhythm", p.start, end(p.start, p.end), 1.0, ORIGIN) }

    fun sleepScore(points: List<SamsungSleepPoint>): List<ExtraValue> =
        points.mapNotNull { p ->
            p.score?.takeIf { it in 1..100 }?.let {
                ExtraValue("samsung_sleep_score", p.start, end(p.start, p.end), it.toDouble(), ORIGIN)
            }
        }

    fun energy(points: List<SamsungDailyScore>, zone: ZoneId): List<ExtraValue> =
        points.mapNotNull { p ->
            val v = p.value?.takeIf { it.isFinite() && it in 0.0..100.0 } ?: return@mapNotNull null
            // Midday in the given zone is used as both start and end, so each day maps to one
            // instant.
            val instant = p.date.atTime(12, 0).atZone(zone).toInstant().toEpochMilli()
            ExtraValue("samsung_energy_score", instant, instant, v, ORIGIN)
        }

    // La fin n'est jamais avant le début.
    private fun end(start: Long, end: Long) = maxOf(start, end)

    const val ORIGIN = "com.sec.android.app.shealth"
}
