package com.braretix.coachsante.goals

import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.db.JournalEntryEntity
import java.time.LocalDate

/** Pure assembly of a [GoalDay] from the day-state and the journal log. */
object GoalData {

    /**
     * One day's values for every goal kind, or null if the day has no data and was never logged.
     * [journal] is the per-date map (`yyyy-MM-dd` -> defId -> value) from [JournalEntryEntity]s.
     */
    fun day(state: HealthState, date: LocalDate, journal: Map<String, Map<String, Int>> = emptyMap()): GoalDay? {
        val m = state.day(date)
        val s = state.score(date)
        // LocalDate.toString() gives ISO yyyy-MM-dd, so journal keys must use exactly that format
        // to match.
        val j = journal[date.toString()].orEmpty()
        // Any one source is enough for a GoalDay. journalByDate drops zero values, so a day logged
        // only with zeros counts as never logged.
        if (m == null && s == null && j.isEmpty()) return null
        // Negative onset or wake minutes become null. Workouts count only sessions of at least ten
        // minutes, and 0 when the day has none.
        return GoalDay(
            onsetMin = m?.sleep?.onsetLocalMin?.takeIf { it >= 0 },
            // Sleep bank is only kept alongside recorded sleep.
            sleepBankMin = if (m?.sleep != null) s?.sleepBankMin else null,
            steps = m?.steps,
            hrv = m?.hrv,
            workouts = m?.workouts?.count { it.minutes >= 10 } ?: 0,
            sleepMin = m?.sleep?.asleepMin,
            sleepScore = s?.sleep, recovery = s?.recovery, effort = s?.effort,
            restingHr = m?.restingHr,
            wakeMin = m?.sleep?.wakeLocalMin?.takeIf { it >= 0 },
            zone2Min = m?.zone2Minutes, cardioMin = m?.cardioMinutes, strengthMin = m?.strengthMinutes,
            journal = j,
        )
    }

    /** Group journal entry rows into the per-date map [day] consumes, dropping zero values. */
    fun journalByDate(entries: List<JournalEntryEntity>): Map<String, Map<String, Int>> =
        entries.filter { it.value != 0 }
            .groupBy { it.date }
            .mapValues { day -> day.value.associate { it.defId to it.value } }
}
