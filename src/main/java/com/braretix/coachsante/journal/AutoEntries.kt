/*
 * Computes the automatic journal items from a day's metrics, scores and cached screen time. DEFS
 * declares each item as an "AUTO" row with sort orders 100 to 112. value turns an item id plus the
 * day's DayMetrics and DayScores into an AutoValue: a done flag, a progress fraction capped at 1
 * and a display label. Screen ids are handed to screenValue, which reads ScreenTime.Cache by date
 * instead of the metrics. Missing data gives null instead of an unchecked item.
 */
package com.braretix.coachsante.journal

import com.braretix.coachsante.data.db.JournalDefEntity
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.DayScores
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.screen.ScreenLogic
import com.braretix.coachsante.screen.ScreenTime

/**
 * Items automatiques du journal dérivés des mesures : pas, cardio, sieste, stress, etc.
 */
object AutoEntries {

    /**
     * Each id here must match a branch in value or screenValue; an id without a branch always
     * yields null.
     */
    val DEFS = listOf(
        JournalDefEntity(id = "auto_steps", label = "10 000 pas ou plus", kind = "AUTO", section = "AUTO", sortOrder = 100),
        JournalDefEntity(id = "auto_cardio", label = "20 min de cardio ou plus", kind = "AUTO", section = "AUTO", sortOrder = 101),
        JournalDefEntity(id = "auto_strength", label = "20 min de force ou plus", kind = "AUTO", section = "AUTO", sortOrder = 102),
        JournalDefEntity(id = "auto_zone2", label = "30 min en zone 2 ou plus", kind = "AUTO", section = "AUTO", sortOrder = 103),
        JournalDefEntity(id = "auto_stress", label = "Score de stress 50 ou plus", kind = "AUTO", section = "AUTO", sortOrder = 104),
        JournalDefEntity(id = "auto_effort", label = "Effort cible dépassé", kind = "AUTO", section = "AUTO", sortOrder = 105),
        JournalDefEntity(id = "auto_nap", label = "Sieste", kind = "AUTO", section = "AUTO", sortOrder = 106),
        JournalDefEntity(id = "auto_sick", label = "Statut : malade", kind = "AUTO", section = "AUTO", sortOrder = 107),
        JournalDefEntity(id = "auto_injured", label = "Statut : blessé", kind = "AUTO", section = "AUTO", sortOrder = 108),
        JournalDefEntity(id = "auto_paused", label = "Statut : en pause", kind = "AUTO", section = "AUTO", sortOrder = 109),
    ) + listOf( // Items de temps d'écran.
        JournalDefEntity(id = "auto_screen_bed", label = "Écran dans l'heure avant de dormir", kind = "AUTO", section = "AUTO", sortOrder = 110),
        JournalDefEntity(id = "auto_screen_night", label = "Écran pendant la nuit", kind = "AUTO", section = "AUTO", sortOrder = 111),
        JournalDefEntity(id = "auto_screen_4h", label = "Temps d'écran 4 h ou plus", kind = "AUTO", section = "AUTO", sortOrder = 112),
    )

    /** Items de temps d'écran. */
    val SCREEN_IDS = setOf("auto_screen_bed", "auto_screen_night", "auto_screen_4h")

    /** Items dérivés du statut de la journée. */
    val STATUS_IDS = setOf("auto_sick", "auto_injured", "auto_paused")

    fun value(id: String, d: DayMetrics?, s: DayScores?): AutoValue? {
        // Without metrics nothing is computed, not even the status or screen items.
        if (d == null) return null
        // Screen items only need the date and are handled first, so the when below never sees
        // them.
        if (id in SCREEN_IDS) return screenValue(id, d.date)
        return when (id) {
            "auto_steps" -> {
                val st = d.steps ?: return null
                // Example: 7500 steps gives progress 0.75 and 12000 gives 1; commas from the
                // grouped format become spaces in the label.
                AutoValue(st >= 10000, (st / 10000f).coerceAtMost(1f), "%,d pas".format(st).replace(',', ' '))
            }
            "auto_cardio" -> AutoValue(d.cardioMinutes >= 20, (d.cardioMinutes / 20f).coerceAtMost(1f), "${d.cardioMinutes} min")
            "auto_strength" -> AutoValue(d.strengthMinutes >= 20, (d.strengthMinutes / 20f).coerceAtMost(1f), "${d.strengthMinutes} min")
            "auto_zone2" -> AutoValue(d.zone2Minutes >= 30.0, (d.zone2Minutes / 30.0).toFloat().coerceAtMost(1f), "${d.zone2Minutes.toInt()} min")
            "auto_nap" -> AutoValue(d.napMinutes > 0, if (d.napMinutes > 0) 1f else 0f, if (d.napMinutes > 0) "${d.napMinutes} min" else "aucune")
            "auto_stress" -> {
                val st = d.stressAvg ?: return null
                // Example: a stress average of 40 gives progress 0.8 and is not done.
                AutoValue(st >= 50, (st / 50f).coerceAtMost(1f), "$st/100")
            }
            "auto_effort" -> {
                val e = s?.effort ?: return null
                // Both the effort and its target are required; a null score object also ends here
                // with null.
                val t = s.effortTarget ?: return null
                // Only the target's upper bound counts, and it must be strictly exceeded: effort
                // 12 against 8..10 is done with progress 1.2 capped to 1, while effort 10 is not
                // done.
                AutoValue(e > t.last, (e.toFloat() / t.last).coerceAtMost(1f), "$e / ${t.last}")
            }
            "auto_sick", "auto_injured", "auto_paused" -> {
                val sc = s ?: return null
                val kind = when (id) { "auto_sick" -> StatusKind.SICK; "auto_injured" -> StatusKind.INJURED; else -> StatusKind.PAUSED }
                // Exactly one of the three status items can be done on a day, the one matching the
                // day's status.
                val done = sc.status == kind
                AutoValue(done, if (done) 1f else 0f, if (done) "oui" else "non")
            }
            else -> null
        }
    }

    /** Jauge de temps d'écran pour la journée, ou null sans données. */
    fun screenValue(id: String, date: String): AutoValue? {
        // No cached screen data for this date means no gauge for any screen item.
        val n = ScreenTime.Cache.day(date) ?: return null
        return when (id) {
            "auto_screen_bed" -> {
                val si = n.night ?: return null
                // Five minutes of use in the hour before sleep is the threshold: 3 minutes gives
                // progress 0.6.
                val cap = 5
                // The last-use time suffix is added only when lastUse is set; otherwise the label
                // has no suffix.
                val last = si.lastUse?.let { " · dernier ${ScreenLogic.clock(si.lastUseLocalMin)}" } ?: ""
                AutoValue(si.hourBeforeMin >= cap, (si.hourBeforeMin / cap.toFloat()).coerceIn(0f, 1f),
                    if (si.hourBeforeMin == 0) "aucun$last" else "${si.hourBeforeMin} min$last")
            }
            "auto_screen_night" -> {
                val si = n.night ?: return null
                // Any night wake counts as done, so progress is either 0 or 1.
                AutoValue(si.nightWakes > 0, if (si.nightWakes > 0) 1f else 0f,
                    if (si.nightWakes == 0) "aucun" else "${si.nightWakes} fois · ${si.nightMin} min")
            }
            "auto_screen_4h" -> {
                // 240 minutes is four hours: 180 minutes gives progress 0.75 and is not done.
                AutoValue(n.totalMin >= 240, (n.totalMin / 240f).coerceIn(0f, 1f), ScreenLogic.hm(n.totalMin))
            }
            else -> null
        }
    }
}
