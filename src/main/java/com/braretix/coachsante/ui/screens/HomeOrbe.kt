package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.TonightPlan
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.BuddyMood
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val kickerFmt = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)

// Humeur du compagnon : le soir, selon le temps restant avant le coucher ; sinon selon la récupération et le sommeil.
fun homeMood(rec: Int?, hour: Int, minute: Int = 0, sinceWakeMin: Long? = null, sleep: Int? = null, minToBed: Long? = null): BuddyMood {
    val poor = (rec != null && rec < 34) || (sleep != null && sleep < 50)
    val day = hour * 60 + minute
    val evening = when {
        // Between 05:00 and 13:59 the bedtime countdown is ignored.
        hour in 5..13 -> null
        minToBed != null -> when {
            // A negative value means bedtime has already passed; this applies from 30 minutes
            // after it.
            minToBed <= -30  -> BuddyMood.SLEEP
            minToBed <= 75   -> BuddyMood.NODDING
            minToBed <= 180  -> BuddyMood.YAWNING
            else             -> null
        }
        // From 00:00 to 00:29 this branch does not match, so the mood falls to NODDING rather than
        // SLEEP.
        day >= 30 && hour < 5 -> BuddyMood.SLEEP
        hour in 5..22 -> if (hour >= 21) BuddyMood.YAWNING else null
        else -> BuddyMood.NODDING
    }
    return evening ?: when {
        hour < 5 -> BuddyMood.SLEEP
        poor && sinceWakeMin != null && sinceWakeMin in 0..29 -> BuddyMood.TIRED
        poor && hour < 13 -> BuddyMood.DROWSY
        poor -> BuddyMood.NEUTRAL
        rec != null && rec >= 67 && (sleep == null || sleep >= 60) -> BuddyMood.PLAYFUL
        else -> BuddyMood.HAPPY
    }
}

/**
 * Heure de coucher planifiée : réveil du jour plus la veille restante selon le
 * besoin de sommeil, sinon médiane circulaire des endormissements des quatorze
 * derniers jours (au moins trois nuits).
 */
fun plannedBedtime(state: HealthState, date: LocalDate): Long? {
    val current = state.day(date)?.sleep
    current?.let {
        val need = state.score(date)?.sleepNeed?.totalMin ?: 480
        // Bedtime is the wake time plus the waking hours left after the sleep need; for example,
        // waking at 07:00 with the 480-minute default gives 07:00 + 960 min = 23:00.
        return it.wake + (1440 - need) * 60_000L
    }
    val onsets = state.history(date, 14).mapNotNull { it.sleep }
        .map { F.minuteOfDay(it.onset) }
    if (onsets.size < 3) return null
    val median = TonightPlan.circularMedian(onsets) ?: return null
    // A median before noon is an after-midnight onset, so it falls on the next calendar day; for
    // example, 45 (00:45) gives the following date.
    val bedtimeDate = if (median < 12 * 60) date.plusDays(1) else date
    return bedtimeDate.atStartOfDay(ZoneId.systemDefault()).plusMinutes(median.toLong()).toInstant().toEpochMilli()
}
